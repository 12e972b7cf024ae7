/*
 * Builds the per-index item content for a lazy grid of voice tiles. The returned composable looks
 * up the tile by index and renders it with VoiceGridParticipantTile. It attaches a fresh select
 * handler and a fresh fullscreen handler to each tile. Both handlers write to the caller's shared
 * MutableState holders, so that state decides which tile is highlighted or full screen.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.norvator.app.core.NorvaTorVoiceSessionState

/**
 * The index is used on items without a range check, so it must lie in 0 until items.size. The
 * composable reads the selected key during composition, which makes the tile recompose when the
 * selection changes. Stream watching is turned off here, and both stream callbacks are empty.
 */
internal fun NorvaTorActiveVoiceContentItem(
    items: List<VoiceGridTile>,
    session: NorvaTorVoiceSessionState,
    onPrepareRenderer: (VideoRenderer) -> Unit,
    onAttachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    onDetachRenderer: (VideoTrackRef, VideoRenderer) -> Unit,
    selectedTileKeyDelegate: MutableState<String?>,
    onFocusTrack: (String?) -> Unit,
    fullscreenTileKeyDelegate: MutableState<String?>,
    chromeVisibleDelegate: MutableState<Boolean>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val tile = items[index]
    VoiceGridParticipantTile(
        tile = tile,
        rtcRoom = session.rtcRoom,
        isSelectedTile = selectedTileKeyDelegate.value == tile.key,
        onToggleSelect = NorvaTorActiveVoiceContentSelectTile(
            tile = tile,
            onFocusTrack = onFocusTrack,
            selectedTileKeyDelegate = selectedTileKeyDelegate,
        ),
        onOpenFullscreen = NorvaTorActiveVoiceContentFullscreenTile(
            tile = tile,
            onFocusTrack = onFocusTrack,
            selectedTileKeyDelegate = selectedTileKeyDelegate,
            fullscreenTileKeyDelegate = fullscreenTileKeyDelegate,
            chromeVisibleDelegate = chromeVisibleDelegate,
        ),
        onPrepareRenderer = onPrepareRenderer,
        onAttachRenderer = onAttachRenderer,
        onDetachRenderer = onDetachRenderer,
        canStopWatchingStream = false,
        onWatchStream = {},
        onStopWatchingStream = {},
    )
}
