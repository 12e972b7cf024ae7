/*
 * Callback that sets the shared fullscreen tile key to null and the chrome-visibility flag to
 * true, both states being held by the caller.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class FullscreenClearAndChromeShow(
    private val fullscreenTileKey: MutableState<String?>,
    private val chromeVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullscreenTileKey.value = null
        chromeVisible.value = true
    }
}
