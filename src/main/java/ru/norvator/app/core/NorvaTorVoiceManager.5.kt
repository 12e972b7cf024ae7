/*
 * Runs the media side of a voice session on an active Room: switching the camera, the screen share
 * lifecycle and attaching video renderers. Each action writes its results into the shared _session
 * flow, then calls refreshSessionFromRoom and pushCurrentVoiceState. Screen sharing is guarded by
 * screenShareGeneration: every start, stop or failed start bumps it, and async work checks it
 * before acting. screenShareDemand holds the one active capture, and its update decides whether
 * capture continues.
 */
package ru.norvator.app.core

import android.content.Intent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.Closeable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n

class NorvaTorVoiceManager : Closeable {
    /**
     * Single source of session state; every change goes through update with copy, so fields that
     * are not named keep their values.
     */
    internal val _session = MutableStateFlow(NorvaTorVoiceSessionState())

    fun switchCameraFacing() {
        // The preference is stored before the room check, so it changes even when no room is
        // active.
        val nextDirection = when (preferredCameraPosition) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
        }
        NorvaTorCrashReporter.log("voice", "switchCameraFacing target=$nextDirection")
        preferredCameraPosition = nextDirection
        val activeRoom = room
        // With no room there is no track to switch, so only a stale media error is cleared.
        if (activeRoom == null) {
            _session.update { it.copy(mediaError = null) }
            return
        }
        // If there is no camera publication, or its track is not a LocalVideoTrack, the switch is
        // skipped but the session is still refreshed.
        scope.launch {
            val cameraTrack = activeRoom.localParticipant
                .getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
            cameraTrack?.switchCamera(position = nextDirection)
            refreshSessionFromRoom(activeRoom)
        }
    }

    fun startScreenShare(mediaProjectionResultData: Intent) {
        val activeRoom = room ?: return
        // Refuses to start when a capture already exists, the room is not connected, or the room
        // does not permit the screen share source.
        if (screenShareDemand.capture != null ||
            activeRoom.state != Room.State.CONNECTED ||
            !sourcePermitted(activeRoom, Track.Source.SCREEN_SHARE)
        ) return
        // Captures the new value, for example 4 becomes 5; a stopScreenShare during creation makes
        // it 6, so every later check against 5 fails.
        screenShareGeneration += 1L
        val generation = screenShareGeneration
        scope.launch {
            // Rechecks once the coroutine runs, because the room or generation may have changed
            // after launch.
            if (!isCurrentScreenShare(activeRoom, generation)) return@launch
            var createdCapture: NativeScreenCapture? = null
            try {
                val publication = activeRoom.localParticipant.createScreencastTrack(
                    mediaProjectionPermissionResultData = mediaProjectionResultData,
                ) {
                    // This callback stops the share only while this request is still current.
                    if (isCurrentScreenShare(activeRoom, generation)) stopScreenShare()
                }
                val capture = NativeScreenCapture(activeRoom, publication, generation)
                createdCapture = capture
                ownedScreenCaptures[publication] = capture
                // Both callbacks refresh and push state only for the current generation and room.
                screenShareDemand.start(
                    visualCapture = capture,
                    onAutomaticallyStopped = {
                        if (isCurrentScreenShare(activeRoom, generation)) {
                            refreshSessionFromRoom(activeRoom)
                            pushCurrentVoiceState()
                        }
                    },
                    onStartFailure = { _ ->
                        if (isCurrentScreenShare(activeRoom, generation)) {
                            refreshSessionFromRoom(activeRoom)
                            pushCurrentVoiceState()
                        }
                    },
                )
                // 3401 is the notification id of the screen share foreground service.
                publication.startForegroundService(3401, buildScreenShareNotification(_session.value.channelName))
                // Starting the foreground service can suspend, so every condition is checked
                // again; if one fails, the demand is stopped only if it still holds this capture,
                // and startCapture is never reached.
                if (!isCurrentScreenShare(activeRoom, generation) ||
                    screenShareDemand.capture !== capture ||
                    !sourcePermitted(activeRoom, Track.Source.SCREEN_SHARE) || activeRoom.state != Room.State.CONNECTED
                ) {
                    if (screenShareDemand.capture === capture) screenShareDemand.stop()
                    return@launch
                }
                publication.startCapture()
                capture.prepared()
                // The restart flag is cleared both in the field and in the session state.
                screenShareRestartRequired = false
                _session.update {
                    it.copy(isScreenSharing = true, mediaError = null, screenShareRestartRequired = false)
                }
                refreshSessionFromRoom(activeRoom)
                pushCurrentVoiceState()
            } catch (error: Throwable) {
                // If the demand owns the new capture, stopping it with the error handles the
                // failure. Otherwise, for a current request, the generation is bumped so late
                // callbacks are ignored, and an error is shown, with a fallback when the message
                // is null.
                if (createdCapture != null && screenShareDemand.capture === createdCapture) {
                    screenShareDemand.stop(error)
                } else if (isCurrentScreenShare(activeRoom, generation)) {
                    screenShareGeneration += 1L
                    _session.update {
                        it.copy(
                            isScreenSharing = false,
                            mediaError = error.message ?: l10n("Не удалось запустить демонстрацию экрана."),
                        )
                    }
                    pushCurrentVoiceState()
                }
            } finally {
                // Runs on success, early return or failure, but only once a capture object exists.
                createdCapture?.preparationFinished()
            }
        }
    }

    fun stopScreenShare() {
        val activeRoom = room ?: return
        // The bump comes before stop, so callbacks fired by the stop see a stale generation and do
        // nothing.
        screenShareGeneration += 1L
        screenShareDemand.stop()
        _session.update { it.copy(isScreenSharing = false, mediaError = null) }
        refreshSessionFromRoom(activeRoom)
        pushCurrentVoiceState()
    }

    // Every start or stop bumps the generation, so work launched for an older request can tell it is stale.
    internal fun isCurrentScreenShare(activeRoom: Room, generation: Long): Boolean =
        room === activeRoom && screenShareGeneration == generation

    /**
     * Returns the capture only if it is a NativeScreenCapture that is live and belongs to this
     * room.
     */
    private fun localScreenCapture(activeRoom: Room): NativeScreenCapture? = (screenShareDemand.capture as? NativeScreenCapture)
        ?.takeIf { it.activeRoom === activeRoom && it.live }

    private fun reconcileScreenShareDemand(activeRoom: Room) {
        if (screenShareDemand.capture == null) return
        val state = _session.value
        // The connection id comes from the local identity and falls back to effectiveConnectionId;
        // hasViewer is false when it or the channel id is null.
        val ownConnectionId =
            activeRoom.localParticipant.identity?.value?.let { extractConnectionId(it) } ?: effectiveConnectionId(state)
        val channelId = state.channelId
        val hasViewer = ownConnectionId != null && channelId != null && NorvaTorScreenShareAudience.hasViewer(
            NorvaTorScreenShareAudience.Publisher(state.guildId, channelId, ownConnectionId),
            gatewayVoiceStates.values.map { state ->
                NorvaTorScreenShareAudience.Intent(
                    state.guildId, state.channelId, state.userId, state.connectionId, state.viewerStreamKey,
                )
            },
            activeRoom.remoteParticipants.values.map { participant ->
                NorvaTorScreenShareAudience.ConnectedViewer(participant.identity?.value.orEmpty(), participant.permissions?.canSubscribe == true)
            },
        )
        screenShareDemand.update(
            hasViewer = hasViewer,
            sourcePermitted = sourcePermitted(activeRoom, Track.Source.SCREEN_SHARE),
            roomConnected = activeRoom.state == Room.State.CONNECTED,
        )
    }

    fun prepareRenderer(renderer: TextureViewRenderer) {
        // With no room the renderer is left uninitialised.
        room?.initVideoRenderer(renderer)
    }

    fun attachRenderer(track: VideoTrack, renderer: TextureViewRenderer) {
        // The renderer is initialised before the track is added to it.
        room?.initVideoRenderer(renderer)
        track.addRenderer(renderer)
    }

    fun detachRenderer(track: VideoTrack, renderer: TextureViewRenderer) {
        // Any exception from removeRenderer is discarded.
        runCatching { track.removeRenderer(renderer) }
    }

}
