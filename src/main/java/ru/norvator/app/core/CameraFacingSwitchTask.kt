/*
 * Switches the local camera track of a LiveKit room to a requested position and writes the outcome
 * into the manager's shared session flow. If no camera track is published, it clears the error and
 * may ask the manager to reapply the preferred position instead.
 */
package ru.norvator.app.core

import android.Manifest
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.update

internal class CameraFacingSwitchTask(
  private val activeRoom: Room,
  private val manager: NorvaTorVoiceManager,
  private val nextPosition: CameraPosition,
) {
  suspend fun run() {
    val currentTrack =
      activeRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
    if (currentTrack == null) {
      manager._session.update { it.copy(errorMessage = null) }
      if (
        manager._session.value.selfVideo &&
          manager.hasPermission(Manifest.permission.CAMERA) &&
          manager.shouldReapplyPreferredCameraPosition()
      ) {
        // This runs only when self video is on, camera permission is granted and the manager
        // reports that a reapply is due; the 120 ms delay is passed through to the manager.
        manager.applyPreferredCameraPosition(activeRoom, delayMs = 120L)
      }
      return
    }
    // On failure, the message is stored and the method returns before the session refresh.
    runCatching { currentTrack.switchCamera(position = nextPosition) }
      .onFailure { throwable ->
        manager._session.update {
          it.copy(errorMessage = throwable.message ?: "Failed to switch camera.")
        }
        return
      }
    manager.refreshSessionFromRoom(activeRoom)
    manager._session.update { it.copy(errorMessage = null) }
  }
}
