/*
 * Calls loadExplorer on the view model, passing true as its argument.
 */
package ru.norvator.app.ui

class LoadExplorerRefreshAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadExplorer(true)
    }
}
