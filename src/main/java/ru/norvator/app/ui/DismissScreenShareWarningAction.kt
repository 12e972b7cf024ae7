/*
 * Calls the view model to dismiss the screen share warning.
 */
package ru.norvator.app.ui

class DismissScreenShareWarningAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissScreenShareWarning()
    }
}
