/*
 * Passes the edited display name to the view model's updateProfileDraftDisplayName.
 */
package ru.norvator.app.ui

class UpdateProfileDraftDisplayNameAction(
    private val viewModel: NorvaTorViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateProfileDraftDisplayName(name)
    }
}
