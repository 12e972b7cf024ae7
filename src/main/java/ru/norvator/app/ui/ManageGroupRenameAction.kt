/*
 * Click handler that renames the group to the current name.value through the API. It passes the
 * scope, the working and error state, sessions, and the dismiss and change callbacks to
 * manageGroupDialogUpdate, along with the rename call as the block it runs.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.renameGroupConversation

internal class ManageGroupRenameAction(
    private val api: NorvaTorApi,
    private val token: String?,
    private val channel: androidx.compose.runtime.MutableState<NorvaTorChannel>,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val sessions: NorvaTorSessionStore,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val working: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val onChanged: (NorvaTorChannel) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        manageGroupDialogUpdate(token, sessions, onDismiss, scope, working, error, onChanged, channel
        ) {
            // channel.value and name.value are read when the block runs, not when the action is
            // built. A null token makes requireNotNull throw here.
            api.renameGroupConversation(requireNotNull(token), channel.value.id, name.value)
        }
    }
}
