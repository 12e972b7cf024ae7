/*
 * Zero-argument callback that opens the main screen on its Servers tab through the shared app
 * state.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.MainTab

private class OpenServersAction39(
    private val state: DiscoruAppState
) : () -> Unit {
    override fun invoke() {
        state.openMain(MainTab.Servers)
    }
}
