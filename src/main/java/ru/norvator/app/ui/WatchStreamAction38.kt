/*
 * Zero-argument callback that navigates the shared app state to the WatchStream screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class WatchStreamAction38(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.navigate(DiscoruScreen.WatchStream)
    }
}
