/*
 * Sets the welcome stage, exactly as SetWelcomeStage does.
 */
package ru.norvator.app.ui

internal class SetWelcomeStageFromBack(
    private val onSetAuthStage: (AuthStage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetAuthStage(AuthStage.Welcome)
    }
}
