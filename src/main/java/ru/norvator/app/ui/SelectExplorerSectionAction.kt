/*
 * Forwards the chosen explorer section to the view model's selectExplorerSection.
 */
package ru.norvator.app.ui

class SelectExplorerSectionAction(
    private val viewModel: NorvaTorViewModel,
) : (NorvaTorExplorerSection) -> Unit {
    override fun invoke(section: NorvaTorExplorerSection) {
        viewModel.selectExplorerSection(section)
    }
}
