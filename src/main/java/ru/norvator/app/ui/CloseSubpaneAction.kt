/*
 * A no-argument callback that forwards to the view model's closeSubpane.
 */
package ru.norvator.app.ui

internal class CloseSubpaneAction(
    private val viewModel: NorvaTorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSubpane()
    }
}
