/*
 * Click handler that marks a tile as selected in the shared state and reports its track key, or
 * null when there is no track. The fullscreen and chrome state are left unchanged.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorActiveVoiceContentSelectTile(
    private val tile: VoiceGridTile,
    private val onFocusTrack: (String?) -> Unit,
    private val selectedTileKeyDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedTileKeyDelegate.value = tile.key
        onFocusTrack(tile.trackRef?.key)
    }
}
