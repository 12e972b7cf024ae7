/*
 * Passes each query string change to the view model's updateExplorerQuery.
 */
package ru.norvator.app.ui

class UpdateExplorerQueryAction(
    private val viewModel: NorvaTorViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateExplorerQuery(query)
    }
}
