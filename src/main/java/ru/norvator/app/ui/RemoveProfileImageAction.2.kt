package ru.norvator.app.ui

class RemoveProfileImageAction(
    private val viewModel: NorvaTorViewModel,
) : () -> Unit {
    override fun invoke() {
        // Always passes false to removeProfileImage; callers cannot choose the argument.
        viewModel.removeProfileImage(false)
    }
}
