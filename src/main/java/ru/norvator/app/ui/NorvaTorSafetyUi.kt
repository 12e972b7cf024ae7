/*
 * Provides two Compose confirmation dialogs: one files a report against a user or a message, and
 * one confirms a request to delete the account. Each dialog keeps its own form state and, on
 * confirm, launches the caller's suspend callback in a composition-scoped coroutine. A busy flag
 * disables every input and blocks dismissal until that call finishes, and an exception's message
 * is shown inside the dialog. The report dialog switches to a thank-you view after a successful
 * submit; the delete dialog gives success handling to its click-handler helper.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Pairs of category value and label for reports on users. The first string is what gets passed to
 * onSubmit, and the second is passed through tr for display. The first entry is the default
 * selection.
 */
private val userReportCategories = listOf(
    "harassment" to "Преследование и травля",
    "hate_speech" to "Разжигание ненависти",
    "spam_account" to "Спам",
    "impersonation" to "Выдаёт себя за другого",
    "underage_user" to "Несовершеннолетний пользователь",
    "inappropriate_profile" to "Недопустимый профиль",
    "other" to "Другое"
)

/**
 * Message-report counterpart of the user list, with 12 entries. Several values, such as
 * harassment, hate_speech, impersonation and other, are shared with the user list, while spam here
 * is spam_account there.
 */
private val messageReportCategories = listOf(
    "harassment" to "Преследование и травля",
    "hate_speech" to "Разжигание ненависти",
    "violent_content" to "Насилие",
    "spam" to "Спам",
    "nsfw_violation" to "Недопустимый контент",
    "illegal_activity" to "Незаконная деятельность",
    "doxxing" to "Публикация личных данных",
    "self_harm" to "Самоповреждение",
    "child_safety" to "Безопасность детей",
    "malicious_links" to "Опасные ссылки",
    "impersonation" to "Выдаёт себя за другого",
    "other" to "Другое"
)

/**
 * Shows the report form for the given target and calls onSubmit with the chosen category value and
 * the free-text note.
 */
@Composable
fun NorvaTorReportDialog(
    target: NorvaTorReportTarget,
    onDismiss: () -> Unit,
    onSubmit: suspend (category: String, additionalInfo: String) -> Unit
) {
    // Any target that is not a User gets the message categories, so every other
    // NorvaTorReportTarget subtype is treated as a message.
    val categories = if (target is NorvaTorReportTarget.User) userReportCategories else messageReportCategories
    // All form state is keyed on target, so passing a different target resets the selection to
    // that list's first value and clears the note, flags and error.
    var category by remember(target) { mutableStateOf(categories.first().first) }
    var additionalInfo by remember(target) { mutableStateOf("") }
    // While true, every input is disabled and outside taps or back presses do not close the
    // dialog.
    var busy by remember(target) { mutableStateOf(false) }
    // Once true, the dialog shows only the confirmation text and a Close button, and there is no
    // way back to the form.
    var sent by remember(target) { mutableStateOf(false) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                when {
                    // The title is picked in order: a successful send wins over the target type.
                    sent -> tr("Жалоба отправлена")
                    target is NorvaTorReportTarget.User -> tr("Жалоба на пользователя")
                    else -> tr("Жалоба на сообщение")
                }
            )
        },
        text = {
            if (sent) {
                Text(tr("Спасибо. Мы рассмотрим вашу жалобу."))
            } else {
                // The height is capped at 420dp and the content scrolls, so the 12 message
                // categories plus the text field still fit on small screens.
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(tr("Причина жалобы"))
                    // The whole row is clickable as well as the radio button, and both set the
                    // same category, so tapping the label also selects it.
                    categories.forEach { (value, label) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy) { category = value }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = category == value,
                                onClick = { category = value },
                                enabled = !busy
                            )
                            Text(tr(label))
                        }
                    }
                    // The note is sent as typed and may be empty. maxLines only limits the visible
                    // height, not the length of the text.
                    OutlinedTextField(
                        value = additionalInfo,
                        onValueChange = { additionalInfo = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(tr("Дополнительно")) },
                        maxLines = 4,
                        minLines = 2
                    )
                    // Shown only after a failed submit. An exception with no message leaves this
                    // null, so nothing is displayed.
                    error?.let { Text(it) }
                }
            }
        },
        confirmButton = {
            if (sent) {
                Button(onClick = onDismiss) { Text(tr("Закрыть")) }
            } else {
                // When tapped, it captures the category and note current at that moment and runs
                // onSubmit in the dialog's coroutine scope.
                Button(
                    onClick = {
                        scope.launch {
                            // The error is cleared before the call, so a message left from an
                            // earlier try disappears when the user retries.
                            busy = true
                            error = null
                            try {
                                // sent is set only if onSubmit returns normally. Any Exception
                                // skips it and leaves the form open for another try.
                                onSubmit(category, additionalInfo)
                                sent = true
                            } catch (e: Exception) {
                                error = e.message
                            } finally {
                                // Runs on success and on failure, so the controls are enabled
                                // again whatever onSubmit does.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy
                ) { Text(tr("Отправить")) }
            }
        },
        dismissButton = {
            if (!sent) {
                // Hidden after a send, leaving Close as the only button.
                TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("Отмена")) }
            }
        }
    )
}

/**
 * Collects one credential, chosen between account password, app 2FA code and SMS code, then hands
 * it to onDelete. onRequestSmsCode is called only from the SMS button.
 */
@Composable
fun NorvaTorDeleteAccountDialog(
    onDismiss: () -> Unit,
    onDelete: suspend (password: String?, mfaMethod: String?, mfaCode: String?) -> Unit,
    onRequestSmsCode: suspend () -> Unit
) {
    // The state is held as MutableState objects rather than delegated properties so the same
    // holders can be passed to the helper handlers below. It is not keyed, so it lasts as long as
    // this dialog stays in composition.
    val method = remember { mutableStateOf("password") }
    val credential = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val smsCodeSent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Method values are checked by string elsewhere in this function ("password", "sms"), so
    // renaming one means updating those checks too.
    val methods = listOf(
        "password" to "Пароль аккаунта",
        "totp" to "Код 2FA из приложения",
        "sms" to "Код из SMS"
    )

    // As in the report dialog, dismissal is ignored while a request is in flight.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(tr("Удаление аккаунта")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This notice is static text only; nothing in this dialog enforces the delay it
                // describes.
                Text(
                    tr("Окончательное удаление аккаунта произойдёт через 14 дней. До этого срока войдите снова, чтобы отменить запрос.")
                )
                Text(
                    tr("Введите пароль или код двухфакторного входа для подтверждения действия.")
                )
                // The row and the radio button each get a handler built from the same value and
                // state holders, and both also receive the credential holder.
                methods.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !busy.value, onClick = NorvaTorDeleteAccountDialogMethodOption(value, method, credential)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = method.value == value,
                            onClick = NorvaTorDeleteAccountDialogMethodOptionAlt(value, method, credential),
                            enabled = !busy.value
                        )
                        Text(tr(label))
                    }
                }
                // The SMS request button appears only for the sms method, and its label is built
                // from smsCodeSent.
                if (method.value == "sms") {
                    TextButton(
                        enabled = !busy.value,
                        onClick = NorvaTorDeleteAccountDialogSendSmsClick(scope, busy, error, onRequestSmsCode, smsCodeSent),
                        modifier = Modifier.testTag("delete-account-sms"),
                    ) {
                        NorvaTorDeleteAccountDialogSmsButtonLabel(smsCodeSent)
                    }
                }
                // The label follows the selected method; any value other than password or totp
                // falls to the SMS label.
                OutlinedTextField(
                    value = credential.value,
                    onValueChange = NorvaTorDeleteAccountDialogCredentialChange(credential),
                    modifier = Modifier.fillMaxWidth().testTag("delete-account-credential"),
                    enabled = !busy.value,
                    label = {
                        Text(
                            when (method.value) {
                                "password" -> tr("Пароль")
                                "totp" -> tr("Код 2FA")
                                else -> tr("Код из SMS")
                            }
                        )
                    },
                    visualTransformation = if (method.value == "password") {
                        // Only the password is masked; numeric codes stay visible so the user can
                        // check them.
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    singleLine = true
                )
                // Filled by the click helpers, which receive the same error holder.
                error.value?.let { Text(it) }
                // It stays enabled even while busy, because opening the help address does not
                // touch the form state.
                TextButton(onClick = { uriHandler.openUri("https://support.example") }) {
                    Text(tr("Помощь"))
                }
            }
        },
        confirmButton = {
            Button(
                enabled = credential.value.isNotBlank() && !busy.value,
                onClick = NorvaTorDeleteAccountDialogDeleteClick(scope, busy, error, onDelete, onDismiss, credential, method),
                modifier = Modifier.testTag("delete-account-confirm"),
            ) { Text(tr("Удалить")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text(tr("Отмена")) }
        }
    )
}
