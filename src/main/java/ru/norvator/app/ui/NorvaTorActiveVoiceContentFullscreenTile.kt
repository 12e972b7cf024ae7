/*
 * Click handler that opens a tile full screen. It writes the tile's key into both the selected and
 * fullscreen state holders, then reports the tile's focus.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorActiveVoiceContentFullscreenTile(
    private val tile: VoiceGridTile,
    private val onFocusTrack: (String?) -> Unit,
    private val selectedTileKeyDelegate: MutableState<String?>,
    private val fullscreenTileKeyDelegate: MutableState<String?>,
    private val chromeVisibleDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedTileKeyDelegate.value = tile.key
        fullscreenTileKeyDelegate.value = tile.key
        // The chrome is forced visible so the fullscreen view opens with its controls shown. A
        // tile without a trackRef reports null as its focus.
        chromeVisibleDelegate.value = true
        onFocusTrack(tile.trackRef?.key)
    }
}
