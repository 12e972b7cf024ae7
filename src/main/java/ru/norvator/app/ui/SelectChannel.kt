/*
 * Binds one channel to a no-argument callback that forwards it to state.selectChannel.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.Channel

internal class SelectChannel(private val state: DiscoruAppState, private val channel: Channel) : () -> Unit {
    override fun invoke() {
        state.selectChannel(channel)
    }
}
