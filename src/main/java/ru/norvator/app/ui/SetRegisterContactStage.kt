/*
 * Callback that moves the authentication flow to contact registration.
 */
package ru.norvator.app.ui

internal class SetRegisterContactStage(
    private val onSetAuthStage: (AuthStage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSetAuthStage(AuthStage.RegisterContact)
    }
}
