/*
 * A no-argument callback that forwards to the view model's dismissProfileEditor.
 */
package ru.norvator.app.ui

internal class DismissProfileEditorAction(
    private val viewModel: NorvaTorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissProfileEditor()
    }
}
