/*
 * Zero-argument callback that navigates the shared app state to the RegisterProfile screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class RegisterProfileAction4(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.navigate(DiscoruScreen.RegisterProfile)
    }
}
