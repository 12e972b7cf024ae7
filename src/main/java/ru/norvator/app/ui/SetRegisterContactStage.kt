package ru.norvator.app.ui

/**
 * Fixes the stage to AuthStage.RegisterContact behind a no-argument callback for callers.
 */
private class SetRegisterContactStage(
    private val onSetAuthStage: (AuthStage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetAuthStage(AuthStage.RegisterContact)
    }
}
