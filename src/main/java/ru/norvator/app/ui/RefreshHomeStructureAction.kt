/*
 * Refreshes the home structure for the one guild id fixed at construction.
 */
package ru.norvator.app.ui

internal class RefreshHomeStructureAction(
    private val viewModel: NorvaTorViewModel,
    private val guildId: String
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshHomeStructure(guildId)
    }
}
