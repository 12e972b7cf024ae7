/*
 * Shows a dialog that either creates an invite for a guild channel and shares its link through the
 * system chooser, or, with no guild, fetches the channel and passes it to the workspace
 * group-management action. The token is read when composed and compared with the store before the
 * request and again after it returns, so a result from a different session is dropped. While the
 * request runs, `busy` disables the confirm button, and any failure message replaces the body
 * text.
 */
package ru.norvator.app.ui

import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorSessionStore

@Composable
fun NorvaTorVoiceInvite(
    channelId: String,
    guildId: String? = null,
    title: String = l10n("Пригласить в звонок"),
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val store = remember { NorvaTorSessionStore(context) }
    // Keyed on channelId, so the token is read again only when the channel changes. The checks
    // below compare it with the store to catch a session switch since composition.
    val token = remember(channelId) { store.readToken() }
    val api = remember { NorvaTorApi() }
    val scope = rememberCoroutineScope()
    val actions = LocalNorvaTorWorkspaceActions.current
    var busy by remember { mutableStateOf(false) }
    // Once set, this replaces the body text. Nothing here clears it, so it stays for the life of
    // the dialog.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(title)) },
        text = {
            Text(
                error ?: tr(
                    l10n(
                        if (guildId != null) "Создать приглашение на 24 часа и поделиться ссылкой."
                        else "Открыть управление участниками группового чата."
                    )
                )
            )
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val activeToken = token ?: run {
                        // With no stored token, the dialog just closes and no request is made.
                        onDismiss()
                        return@TextButton
                    }
                    if (activeToken != store.readToken()) {
                        // The stored token changed after this dialog was composed, so it closes
                        // instead of acting under another session.
                        onDismiss()
                        return@TextButton
                    }
                    busy = true
                    scope.launch {
                        try {
                            if (guildId != null) {
                                val code = api.createInvite(activeToken, channelId)
                                // Drop the result if the session changed while the request was running
                                if (activeToken != store.readToken()) return@launch
                                val joinUrl = "https://app.example/invite/$code"
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_TEXT, joinUrl)
                                        },
                                        l10n("Приглашение")
                                    )
                                )
                                onDismiss()
                            } else {
                                val channel = api.fetchChannel(activeToken, channelId)
                                // Same stale-session guard as the invite branch. The early return
                                // leaves the dialog open, and `finally` still resets `busy`.
                                if (activeToken != store.readToken()) return@launch
                                // Only a fetched channel whose type is 3 goes to `manageGroup`;
                                // any other type shows the hint.
                                if (channel.type == 3) {
                                    onDismiss()
                                    actions.manageGroup(channel)
                                } else {
                                    error = l10n("Для нескольких участников создайте групповой чат.")
                                }
                            }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so a cancelled scope ends the coroutine
                            // instead of showing an error message.
                            if (e is CancellationException) throw e
                            error = e.message ?: l10n("Не удалось создать приглашение.")
                        } finally {
                            // Runs on success, early return, failure and cancellation, so the
                            // button is always enabled again.
                            busy = false
                        }
                    }
                }
            ) {
                Text(tr(l10n(if (busy) "Подождите…" else "Продолжить")))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(l10n("Назад")))
            }
        }
    )
}
