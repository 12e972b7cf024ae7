package ru.norvator.app.ui

internal class RemoveProfileImageAction(
    private val viewModel: NorvaTorViewModel,
    private val avatar: Boolean,
) : () -> Unit {
    /**
     * The argument is fixed per action: true removes the avatar, false the banner.
     */
    override fun invoke() {
        viewModel.removeProfileImage(avatar)
    }
}
