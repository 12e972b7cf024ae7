/*
 * Calls the view model's toggleDetails with false on every invocation.
 */
package ru.norvator.app.ui

class ToggleDetailsCloseAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDetails(false)
    }
}
