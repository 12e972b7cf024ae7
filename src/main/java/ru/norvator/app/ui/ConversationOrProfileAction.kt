/*
 * Click handler that opens the conversation when a channel is present, otherwise the friend's
 * profile, and does nothing if both are null.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship

private class ConversationOrProfileAction(
    private val channel: NorvaTorChannel?,
    private val onOpenConversation: (String) -> Unit,
    private val friend: NorvaTorRelationship?,
    private val onOpenFriendProfile: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The early return gives the channel priority when both are set.
        channel?.let { onOpenConversation(it.id); return }
        friend?.let { onOpenFriendProfile(it.userId) }
    }
}
