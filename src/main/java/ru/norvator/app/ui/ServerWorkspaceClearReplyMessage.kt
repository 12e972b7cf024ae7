/*
 * Removes the pending reply target by setting replyMessage to null.
 */
package ru.norvator.app.ui

private class ServerWorkspaceClearReplyMessage(
    private val state: DiscoruAppState,
) : () -> Unit {
    override fun invoke() {
        state.replyMessage = null
    }
}
