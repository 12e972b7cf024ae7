package ru.norvator.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorVoiceParticipant
import ru.norvator.app.core.NorvaTorVoiceSessionState

/**
 * LazyGrid содержимое плитки с контекстом видео, выбора, фуллскрина и трансляции.
 */
internal class VoiceTilesGridContent(
    private val tiles: List<VoiceGridTile>,
    private val session: NorvaTorVoiceSessionState,
    private val onPrepareRenderer: (TextureViewRenderer) -> Unit,
    private val onAttachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onDetachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onStopWatchingStream: () -> Unit,
    private val selectedTileKey: MutableState<String?>,
    private val onFocusTrack: (String) -> Unit,
    private val fullscreenTileKey: MutableState<String?>,
    private val chromeVisible: MutableState<Boolean>,
    private val onWatchStream: (NorvaTorVoiceParticipant) -> Unit,
) : (LazyGridScope) -> Unit {
    /**
     * Serves as the content lambda of a LazyGrid. Every tile callback writes the shared selection,
     * fullscreen and chrome state held here.
     */
    override fun invoke(grid: LazyGridScope) {
        // Tile keys must be unique, since a lazy grid rejects duplicate keys. Keying keeps each
        // tile's renderer state with its tile when the list changes.
        // The selected tile takes the whole row: the stage.
        grid.items(tiles, key = { it.key }, span = { GridItemSpan(if (it.key == selectedTileKey.value) maxLineSpan else 1) }) { tile ->
            val rtcRoom = session.rtcRoom
            val isSelected = selectedTileKey.value == tile.key
            // Toggling selects this tile, or clears a selection it held. Fullscreen sets selection and focus
            // before the fullscreen key. Stopping is offered when the text after the last ':' of
            // viewerStreamKey equals the connectionId, so "a:b:c7" matches "c7". A null key gives
            // false.
            VoiceGridParticipantTile(
                tile = tile,
                rtcRoom = rtcRoom,
                isSelectedTile = isSelected,
                onToggleSelect = {
                    onFocusTrack(tile.key)
                    selectedTileKey.value = if (selectedTileKey.value == tile.key) null else tile.key
                },
                onOpenFullscreen = {
                    selectedTileKey.value = tile.key
                    onFocusTrack(tile.key)
                    fullscreenTileKey.value = tile.key
                    chromeVisible.value = true
                },
                onPrepareRenderer = onPrepareRenderer,
                onAttachRenderer = onAttachRenderer,
                onDetachRenderer = onDetachRenderer,
                canStopWatchingStream = session.viewerStreamKey?.substringAfterLast(':')?.let { it == tile.participant.connectionId } == true,
                onWatchStream = {
                    onWatchStream(tile.participant)
                },
                onStopWatchingStream = onStopWatchingStream,
            )
        }
    }
}
