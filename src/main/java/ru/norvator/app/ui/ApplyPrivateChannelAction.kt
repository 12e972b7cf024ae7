/*
 * Hides the create-group dialog by clearing its visibility flag, then hands the chosen channel to
 * applyPrivateChannel with the flag set to true.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorChannel

internal class ApplyPrivateChannelAction(
    private val viewModel: NorvaTorViewModel,
    private val createGroupVisible: MutableState<Boolean>
) : (NorvaTorChannel) -> Unit {
    override fun invoke(channel: NorvaTorChannel) {
        createGroupVisible.value = false
        viewModel.applyPrivateChannel(channel, true)
    }
}
