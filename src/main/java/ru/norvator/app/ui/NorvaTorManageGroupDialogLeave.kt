/*
 * Suspending action that leaves the group through the API, then either reports the departure or
 * just closes the dialog. Failures other than cancellation become a message in the shared error
 * state. The working flag is set back to false on every exit path.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.leaveGroupConversation

internal class NorvaTorManageGroupDialogLeave(
    private val api: NorvaTorApi,
    private val token: String,
    private val sessions: NorvaTorSessionStore,
    private val onLeft: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val channelDelegate: MutableState<NorvaTorChannel>,
    private val errorDelegate: MutableState<String?>,
    private val workingDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        try {
            api.leaveGroupConversation(token, channelDelegate.value.id)
            // Only report leaving when the session that left is still the active one.
            if (token == sessions.readToken()) {
                onLeft(channelDelegate.value.id)
            } else {
                onDismiss()
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as a leave
            // error.
            throw error
        } catch (error: Exception) {
            // Falls back to a localized message when the exception has none.
            errorDelegate.value = error.message ?: l10n("Не удалось покинуть группу.")
        } finally {
            workingDelegate.value = false
        }
    }
}
