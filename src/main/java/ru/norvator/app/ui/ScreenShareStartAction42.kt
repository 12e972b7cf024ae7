/*
 * Zero-argument callback that navigates the shared app state to the ScreenShareStart screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class ScreenShareStartAction42(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.navigate(DiscoruScreen.ScreenShareStart)
    }
}
