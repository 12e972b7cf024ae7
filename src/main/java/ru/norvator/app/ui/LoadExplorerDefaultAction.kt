/*
 * Calls loadExplorer on the view model with its default arguments.
 */
package ru.norvator.app.ui

class LoadExplorerDefaultAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadExplorer()
    }
}
