/*
 * Clears the managed-guild selection first, then tells the view model that the guild fixed at
 * construction was left.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class GuildLeftAction(
    private val viewModel: NorvaTorViewModel,
    private val guildId: String,
    private val managedGuildId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        managedGuildId.value = null
        viewModel.handleGuildLeft(guildId)
    }
}
