/*
 * Zero-argument callback that first sets screen sharing enabled on the shared state, then
 * navigates to the ScreenShareActive screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class ScreenShareActiveAction50(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.screenShareEnabled = true
        state.navigate(DiscoruScreen.ScreenShareActive)
    }
}
