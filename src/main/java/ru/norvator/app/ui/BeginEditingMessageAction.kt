/*
 * Starts editing the captured message by its id, then closes the message actions menu.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage

internal class BeginEditingMessageAction(
    private val onBeginEditingMessage: (String) -> Unit,
    private val selectedMessage: NorvaTorMessage,
    private val onDismissMessageActions: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onBeginEditingMessage(selectedMessage.id)
        // Dismissal runs only after the edit request has been made.
        onDismissMessageActions()
    }
}
