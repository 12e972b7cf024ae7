/*
 * Sets the drawer state to false before reporting the channel id, so the callback already sees a
 * closed drawer.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorChannel

private class SelectChannelAndCloseDrawerOther(
    private val onSelectChannel: (String) -> Unit,
    private val channel: NorvaTorChannel,
    private val drawerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        drawerOpen.value = false
        onSelectChannel(channel.id)
    }
}
