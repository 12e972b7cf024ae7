/*
 * Receives a channel id, clears the managed-group selection, then reports that channel to the view
 * model as left.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class HandlePrivateChannelLeftAction(
    private val viewModel: NorvaTorViewModel,
    private val managedGroupId: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(channelId: String) {
        managedGroupId.value = null
        viewModel.handlePrivateChannelLeft(channelId)
    }
}
