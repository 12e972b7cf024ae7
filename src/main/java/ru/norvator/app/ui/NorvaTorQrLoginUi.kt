/*
 * Runs a phone-side flow for approving a computer login by QR code: a button scans a QR code,
 * checks it against the server using the phone's stored session token, and then shows a
 * confirmation dialog with the code, device and IP the server returned. The remembered state
 * values tie the steps together. A successful inspection fills requestId, inspectedToken and
 * details, and that opens the dialog. Approve or cancel then clears them. Every server call
 * re-reads the stored token and compares it with the one used for inspection, so a session change
 * in between stops the decision. The busy flag blocks new scans and dialog actions while a call
 * runs.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.norvaTorControlShape

@Composable
fun NorvaTorQrLoginProfileAction() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { NorvaTorApi() }
    val store = remember(context) { NorvaTorSessionStore(context) }
    // The scanner is limited to QR codes, so other barcode types are not offered to inspect.
    val scanner = remember(context) {
        GmsBarcodeScanning.getClient(
            context,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
    var requestId by remember { mutableStateOf<String?>(null) }
    // Holds the session token that inspected the current request; approve and cancel compare the
    // stored token against it.
    var inspectedToken by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf<JSONObject?>(null) }
    var totpCode by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set before each server call and reset after it, whether the call succeeded or failed; it
    // disables the scan button and the dialog buttons.
    var busy by remember { mutableStateOf(false) }
    val tokens = LocalNorvaTorStyleTokens.current

    // Validates the scanned text locally before calling the server. It reports bad codes and a
    // missing login through the error dialog instead of throwing.
    fun inspect(raw: String) {
        val uri = runCatching { Uri.parse(raw) }.getOrNull()
        val request = uri?.getQueryParameter("request")
        if (uri?.scheme != "norvator" || uri.host != "login" || request?.matches(Regex("[a-f0-9]{32}")) != true) {
            error = "Это не QR-код входа NorvaTor"
            return
        }
        val token = store.readToken()
        if (token == null) {
            error = "Сначала войдите на телефоне"
            return
        }
        busy = true
        scope.launch {
            runCatching { api.inspectQrLogin(token, request) }
                .onSuccess { inspected ->
                    if (token != store.readToken()) {
                        error = "Сессия на телефоне изменилась"
                    } else if (inspected.optString("status") != "pending") {
                        error = "QR-код уже использован или устарел"
                    } else {
                        requestId = request
                        inspectedToken = token
                        details = inspected
                        // Clears any 2FA digits left from an earlier request.
                        totpCode = ""
                        error = null
                    }
                }
                .onFailure { error = it.message ?: "Не удалось проверить QR-код" }
            busy = false
        }
    }

    // Clears any stale error before scanning. A scan result with a null raw value is ignored
    // silently.
    Button(
        onClick = {
            error = null
            scanner.startScan()
                .addOnSuccessListener { barcode -> barcode.rawValue?.let(::inspect) }
                .addOnFailureListener { error = it.message ?: "Не удалось запустить камеру" }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        shape = if (tokens.classic) ButtonDefaults.shape else norvaTorControlShape(),
    ) {
        Text(tr("Войти на компьютере"), maxLines = 1)
    }

    // Shows any non-null error; both buttons clear it. The dialog can appear on top of the
    // confirmation dialog.
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text(tr("Понятно")) } },
            title = { Text(tr("Ошибка")) },
            text = { Text(it) },
        )
    }
    // Copies the delegated state into locals so the null checks smart-cast for the dialog body.
    val id = requestId
    val info = details
    if (id != null && info != null) {
        // Decides both whether the 6-digit field is shown and whether approval is enabled only at
        // exactly six digits.
        val totp = info.optBoolean("totp_required")
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    requestId = null
                    details = null
                    inspectedToken = null
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && (!totp || totpCode.length == 6),
                    onClick = {
                        val token = store.readToken()
                        if (token == null || token != inspectedToken) {
                            // Approval is refused without a server call if the stored token is
                            // gone or differs from the one that inspected the request.
                            error = "Сессия на телефоне изменилась"
                            return@TextButton
                        }
                        busy = true
                        scope.launch {
                            // The 2FA code is sent only when the server asked for it; otherwise
                            // null is passed.
                            runCatching { api.decideQrLogin(token, id, true, totpCode.takeIf { totp }) }
                                .onSuccess {
                                    requestId = null
                                    details = null
                                    inspectedToken = null
                                }
                                .onFailure { error = it.message ?: "Не удалось подтвердить вход" }
                            busy = false
                        }
                    },
                ) { Text(tr("Войти")) }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        val token = store.readToken()?.takeIf { it == inspectedToken }
                        requestId = null
                        details = null
                        inspectedToken = null
                        if (token != null) {
                            // Cancel closes the dialog at once, then sends the rejection without
                            // waiting for it and ignores any failure. If the token no longer
                            // matches, no rejection is sent.
                            scope.launch {
                                runCatching { api.decideQrLogin(token, id, false) }
                            }
                        }
                    },
                ) { Text(tr("Отмена")) }
            },
            title = { Text(tr("Вход на компьютере")) },
            text = {
                Column {
                    Text("${tr("Код на ПК")}: ${info.optString("code")}")
                    Spacer(Modifier.height(8.dp))
                    // Falls back to the platform field when user_agent is missing or blank.
                    Text("${tr("Устройство")}: ${info.optString("user_agent").ifBlank { info.optString("platform") }}")
                    Text("IP: ${info.optString("client_ip")}")
                    Spacer(Modifier.height(8.dp))
                    Text(tr("Подтвердите только если сами открыли вход на этом компьютере и код совпадает."))
                    if (totp) {
                        Spacer(Modifier.height(8.dp))
                        // Input is reduced to digits and cut to six, so typing "12a34567" leaves
                        // "123456".
                        OutlinedTextField(
                            value = totpCode,
                            onValueChange = { totpCode = it.filter(Char::isDigit).take(6) },
                            label = { Text(tr("Код 2FA")) },
                            singleLine = true,
                        )
                    }
                }
            },
        )
    }
}
