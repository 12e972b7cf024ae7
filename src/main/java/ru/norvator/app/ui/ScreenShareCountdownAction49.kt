/*
 * Zero-argument callback that navigates the shared app state to the ScreenShareCountdown screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class ScreenShareCountdownAction49(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.navigate(DiscoruScreen.ScreenShareCountdown)
    }
}
