/*
 * Callback that returns the authentication flow to its welcome stage.
 */
package ru.norvator.app.ui

internal class SetWelcomeStage(
    private val onSetAuthStage: (AuthStage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetAuthStage(AuthStage.Welcome)
    }
}
