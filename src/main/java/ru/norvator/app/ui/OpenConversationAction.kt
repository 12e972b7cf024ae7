/*
 * Opens the conversation for the captured channel by passing its id to the callback.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

internal class OpenConversationAction(
    private val onOpenConversation: (String) -> Unit,
    private val channel: NorvaTorChannel,
) : () -> Unit {
    override fun invoke() {
        onOpenConversation(channel.id)
    }
}
