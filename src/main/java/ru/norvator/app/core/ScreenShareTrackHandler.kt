/*
 * Acts as a callback on a track that ignores the track itself and launches, on the manager's
 * scope, external screen share stop handling for the room and generation it captured.
 */
package ru.norvator.app.core

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.launch

internal class ScreenShareTrackHandler(
  private val manager: NorvaTorVoiceManager,
  private val activeRoom: Room,
  private val captureGeneration: Long,
) : (Track) -> Unit {
  override fun invoke(track: Track) {
    manager.scope.launch { manager.handleExternalScreenShareStop(activeRoom, captureGeneration) }
  }
}
