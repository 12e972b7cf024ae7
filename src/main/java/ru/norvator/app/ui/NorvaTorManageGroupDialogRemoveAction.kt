/*
 * Confirm handler for removing one recipient from the group. It clears the pending confirmation
 * first. It then passes a removal call to manageGroupDialogUpdate together with the token, the
 * session store, the shared states and the callbacks.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorChannelRecipient
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.removeGroupParticipant

internal class NorvaTorManageGroupDialogRemoveAction(
    private val confirmRemoveDelegate: MutableState<NorvaTorChannelRecipient?>,
    private val api: NorvaTorApi,
    private val token: String?,
    private val recipient: NorvaTorChannelRecipient,
    private val channelDelegate: MutableState<NorvaTorChannel>,
    private val sessions: NorvaTorSessionStore,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val workingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val onChanged: (NorvaTorChannel) -> Unit,
) : () -> Unit {
    override fun invoke(): Unit {
        // Cleared before the request starts, so the confirmation is already gone even if the
        // removal later fails.
        confirmRemoveDelegate.value = null
        manageGroupDialogUpdate(
            token = token,
            sessions = sessions,
            onDismiss = onDismiss,
            scope = scope,
            workingDelegate = workingDelegate,
            errorDelegate = errorDelegate,
            onChanged = onChanged,
            channelDelegate = channelDelegate,
        ) {
            // The channel id is read from the shared state when the block runs, not when this
            // action was created. requireNotNull throws IllegalArgumentException if the token is
            // null at that point.
            api.removeGroupParticipant(
                requireNotNull(token),
                channelDelegate.value.id,
                recipient.id,
            )
        }
    }
}
