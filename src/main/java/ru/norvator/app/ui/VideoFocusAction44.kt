/*
 * Zero-argument callback that navigates the shared app state to the VideoFocus screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class VideoFocusAction44(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.navigate(DiscoruScreen.VideoFocus)
    }
}
