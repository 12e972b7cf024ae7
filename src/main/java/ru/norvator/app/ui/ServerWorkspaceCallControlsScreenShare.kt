/*
 * Clears the call controls flag on the shared state, then calls onNavigate with the screen-share
 * start screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class ServerWorkspaceCallControlsScreenShare(
    private val state: DiscoruAppState,
    private val onNavigate: (DiscoruScreen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.callControlsOpen = false
        onNavigate(DiscoruScreen.ScreenShareStart)
    }
}
