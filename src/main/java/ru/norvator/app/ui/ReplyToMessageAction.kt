/*
 * Starts a reply to the captured message by its id, then closes the message actions menu.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage

internal class ReplyToMessageAction(
    private val onReplyToMessage: (String) -> Unit,
    private val selectedMessage: NorvaTorMessage,
    private val onDismissMessageActions: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onReplyToMessage(selectedMessage.id)
        // Dismissal runs only after the reply request.
        onDismissMessageActions()
    }
}
