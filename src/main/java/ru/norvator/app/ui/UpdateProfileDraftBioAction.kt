/*
 * Passes the edited bio text to the view model's updateProfileDraftBio.
 */
package ru.norvator.app.ui

class UpdateProfileDraftBioAction(
    private val viewModel: NorvaTorViewModel,
) : (String) -> Unit {
    override fun invoke(bio: String) {
        viewModel.updateProfileDraftBio(bio)
    }
}
