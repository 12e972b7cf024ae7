/*
 * Passes a channel to applyPrivateChannel with the flag false and changes no dialog state, unlike
 * ApplyPrivateChannelAction.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

internal class ApplyPrivateChannelQuietAction(
    private val viewModel: NorvaTorViewModel
) : (NorvaTorChannel) -> Unit {
    override fun invoke(channel: NorvaTorChannel) {
        viewModel.applyPrivateChannel(channel, false)
    }
}
