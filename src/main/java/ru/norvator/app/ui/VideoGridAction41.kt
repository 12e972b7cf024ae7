/*
 * Zero-argument callback that turns video on in the shared state, then navigates to the VideoGrid
 * screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class VideoGridAction41(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.videoEnabled = true
        state.navigate(DiscoruScreen.VideoGrid)
    }
}
