/*
 * Click handler that first sets the drawer state to false and then passes the channel's id to the
 * selection callback.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorChannel

private class SelectChannelAndCloseDrawer(
    private val onSelectChannel: (String) -> Unit,
    private val channel: NorvaTorChannel,
    private val drawerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        drawerOpen.value = false
        onSelectChannel(channel.id)
    }
}
