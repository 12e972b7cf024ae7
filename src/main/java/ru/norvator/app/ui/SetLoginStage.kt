/*
 * Callback that switches the authentication flow to the login stage.
 */
package ru.norvator.app.ui

internal class SetLoginStage(
    private val onSetAuthStage: (AuthStage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetAuthStage(AuthStage.Login)
    }
}
