/*
 * Renders the lazy-list row at a given index by looking up its message and passing it to
 * MessageCell, wired to navigation and app state.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import ru.norvator.app.data.DiscoruScreen
import ru.norvator.app.data.Message

private class ServerWorkspaceMessageItem(
    private val items: List<Message>,
    private val onNavigate: (DiscoruScreen) -> Unit,
    private val state: DiscoruAppState,
) : @androidx.compose.runtime.Composable LazyItemScope.(Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun LazyItemScope.invoke(index: Int) {
        val message = items[index]
        // An avatar tap opens the user card screen whichever message it is on. A content tap sets
        // messageActionsFor to this message, and a reply tap sets replyMessage to it.
        MessageCell(
            message,
            onAvatarClick = { onNavigate(DiscoruScreen.UserCard) },
            onContentClick = { state.messageActionsFor = message },
            onReplyClick = { state.replyMessage = message },
        )
    }
}
