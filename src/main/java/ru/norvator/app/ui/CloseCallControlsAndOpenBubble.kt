/*
 * Marks the call controls closed on the shared state, then asks the navigator for the
 * OverlayBubble screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class CloseCallControlsAndOpenBubble(
    private val state: DiscoruAppState,
    private val onNavigate: (DiscoruScreen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.callControlsOpen = false
        onNavigate(DiscoruScreen.OverlayBubble)
    }
}
