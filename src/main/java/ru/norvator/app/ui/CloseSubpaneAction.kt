package ru.norvator.app.ui

private class CloseSubpaneAction(
    private val viewModel: NorvaTorViewModel
) : () -> Unit {
    /**
     * Holds only the view model and forwards with no arguments.
     */
    override fun invoke() {
        viewModel.closeSubpane()
    }
}
