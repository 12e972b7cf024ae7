package ru.norvator.app.ui

private class RemoveProfileImageAction(
    private val viewModel: NorvaTorViewModel
) : () -> Unit {
    /**
     * The argument is fixed to true on every call.
     */
    override fun invoke() {
        viewModel.removeProfileImage(true)
    }
}
