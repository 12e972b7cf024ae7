/*
 * Asks the view model to save the profile and takes no argument itself.
 */
package ru.norvator.app.ui

internal class SaveProfileAction(
    private val viewModel: NorvaTorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.saveProfile()
    }
}
