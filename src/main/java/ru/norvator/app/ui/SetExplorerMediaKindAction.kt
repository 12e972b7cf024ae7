/*
 * Passes the media kind string to the view model's setExplorerMediaKind.
 */
package ru.norvator.app.ui

class SetExplorerMediaKindAction(
    private val viewModel: NorvaTorViewModel,
) : (String) -> Unit {
    override fun invoke(kind: String) {
        viewModel.setExplorerMediaKind(kind)
    }
}
