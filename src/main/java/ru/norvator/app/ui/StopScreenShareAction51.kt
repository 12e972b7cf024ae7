/*
 * Zero-argument callback that asks the shared app state to stop screen sharing.
 */
package ru.norvator.app.ui

private class StopScreenShareAction51(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.stopScreenShare()
    }
}
