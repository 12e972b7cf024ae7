/*
 * Callback that passes the participant of the tile fixed at construction to the watch-stream
 * handler, so each call targets that same tile.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorVoiceParticipant

private class WatchActiveTileAction(
    private val onWatchStream: (NorvaTorVoiceParticipant) -> Unit,
    private val activeTile: VoiceGridTile,
) : () -> Unit {
    override fun invoke() {
        onWatchStream(activeTile.participant)
    }
}
