/*
 * Calls the view model's initialize with true on every invocation.
 */
package ru.norvator.app.ui

internal class InitializeViewModelAction(
    private val viewModel: NorvaTorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.initialize(true)
    }
}
