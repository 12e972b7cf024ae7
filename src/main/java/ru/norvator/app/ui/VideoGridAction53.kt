/*
 * Zero-argument callback that navigates to the VideoGrid screen without changing the video flag.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class VideoGridAction53(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.navigate(DiscoruScreen.VideoGrid)
    }
}
