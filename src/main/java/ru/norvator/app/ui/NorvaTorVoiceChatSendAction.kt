/*
 * Sends the composed text as a chat message in a coroutine on the given scope, setting busy and
 * error states around the request. The send only starts, and its result only lands, while the
 * captured token still matches the session store's token.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorSessionStore

internal class NorvaTorVoiceChatSendAction(
    private val token: String?,
    private val sessions: NorvaTorSessionStore,
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val api: NorvaTorApi,
    private val channelId: String,
    private val messagesState: MutableState<List<NorvaTorMessage>>,
) : () -> Unit {
    override fun invoke() {
        val submitted = token ?: return
        // A session changed since construction makes this a no-op, leaving busy and error
        // untouched.
        if (submitted != sessions.readToken()) return
        // Snapshotted so the later clear skips text the user edited during the send.
        val text = textState.value
        busyState.value = true
        errorState.value = null
        scope.launch {
            try {
                val message = api.sendMessage(submitted, channelId, text, replyTo = null, currentUserId = sessions.readUserId().orEmpty())
                // Ignore the result if the session changed while the request was in flight
                if (submitted == sessions.readToken()) {
                    // distinctBy keeps the first entry per id, so an already-listed message isn't
                    // duplicated.
                    messagesState.value = (messagesState.value + message).distinctBy { it.id }
                    if (textState.value == text) textState.value = ""
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation isn't shown as a send error; finally still clears busy.
                throw cancelled
            } catch (error: Exception) {
                errorState.value = error.message ?: l10n("Не удалось отправить сообщение.")
            } finally {
                busyState.value = false
            }
        }
    }
}
