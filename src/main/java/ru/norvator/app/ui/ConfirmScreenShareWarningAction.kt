/*
 * Calls the view model to confirm the screen share warning.
 */
package ru.norvator.app.ui

class ConfirmScreenShareWarningAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmScreenShareWarning()
    }
}
