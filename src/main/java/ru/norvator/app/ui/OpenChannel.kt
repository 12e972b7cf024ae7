/*
 * Opens a channel on click: thread-kind channels navigate to the Thread screen, and every other
 * kind goes through state.selectChannel.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.Channel
import ru.norvator.app.data.ChannelKind
import ru.norvator.app.data.DiscoruScreen

internal class OpenChannel(private val channel: Channel, private val onNavigate: (DiscoruScreen) -> Unit, private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() {
        if (channel.kind == ChannelKind.Thread) {
            // The thread channel itself is neither passed along nor stored in state.
            onNavigate(DiscoruScreen.Thread)
        } else {
            state.selectChannel(channel)
        }
    }
}
