/*
 * Moves the action-targeted message into replyMessage.
 */
package ru.norvator.app.ui

internal class ReplyToMessage(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() {
        // The copy must come before the clear, or replyMessage would receive null.
        state.replyMessage = state.messageActionsFor
        state.messageActionsFor = null
    }
}
