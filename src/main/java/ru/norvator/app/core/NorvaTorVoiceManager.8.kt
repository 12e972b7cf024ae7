package ru.norvator.app.core

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * Holds the current room, a generation counter and the local media intent. Each media pass
 * compares both room identity and generation, so a pass started for one room stops at its next
 * check once another room or generation is current.
 */
class NorvaTorVoiceManager(
    internal val scope: CoroutineScope,
) : Closeable {
    /**
     * Combined with the user's own deafen intent in the speaker-mute decision, so either one
     * silences incoming audio.
     */
    private var moderatorDeafened = false
    internal var room: Room? = null
    /**
     * Paired with the room reference as a staleness check, so changing this number invalidates
     * older passes even when the same Room object stays set.
     */
    internal var roomGeneration = 0L
    internal val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    /**
     * Serializes media passes so two launches never toggle the microphone and camera on the room
     * at the same time.
     */
    private val mediaMutex = Mutex()
    /**
     * Read inside the lock when the pass runs, so an intent changed during the delay is the one
     * applied.
     */
    private var localIntent: NorvaTorLocalVoiceIntent = NorvaTorLocalVoiceIntent()

    // Waits briefly, then applies the desired local microphone and camera state to the
    // active room and updates the voice session to match. Stops whenever the room changed.
    internal fun applyDesiredLocalMediaState(activeRoom: Room, generation: Long) {
        scope.launch {
            // The 350 ms pause lets rapid successive calls settle before touching the room; each
            // call still runs its own pass once it gets the lock.
            delay(350)
            mediaMutex.withLock {
                if (room !== activeRoom || roomGeneration != generation) return@launch
                val wantMic = localIntent.microphoneEnabled
                val wantCam = localIntent.cameraEnabled
                val micPermission = hasPermission("android.permission.RECORD_AUDIO")
                val camPermission = hasPermission("android.permission.CAMERA")

                // Sync speaker mute.
                runCatching {
                    // A missing permissions object counts as allowed to subscribe, so only an
                    // explicit false forces speaker mute. Failures here are swallowed so mute sync
                    // never blocks microphone and camera handling.
                    val canSub = activeRoom.localParticipant.permissions?.canSubscribe ?: true
                    activeRoom.setSpeakerMute(localIntent.deafened || moderatorDeafened || !canSub)
                }

                var micError: Throwable? = null
                var camError: Throwable? = null

                val micResult = runCatching {
                    if (wantMic && micPermission && microphonePermitted(activeRoom)) {
                        publishMicrophone(activeRoom)
                    } else {
                        activeRoom.localParticipant.setMicrophoneEnabled(false)
                    }
                }
                // Rechecked after the microphone call because the room may have been replaced
                // while it ran.
                if (room !== activeRoom || roomGeneration != generation) return@launch
                // A microphone failure is surfaced only while the mic is still wanted and
                // permitted. For example, a failure while turning the mic off is ignored.
                if (micResult.isFailure && localIntent.microphoneEnabled && microphonePermitted(activeRoom)) {
                    micError = micResult.exceptionOrNull()
                }

                val camResult = runCatching {
                    activeRoom.localParticipant.setCameraEnabled(
                        wantCam && camPermission && sourcePermitted(activeRoom, Track.Source.CAMERA),
                    )
                }
                if (camResult.isFailure) camError = camResult.exceptionOrNull()
                if (room !== activeRoom || roomGeneration != generation) return@launch

                // Also logs the wanted-but-unpermitted cases, where no exception was thrown.
                if (
                    micError != null ||
                    camError != null ||
                    (localIntent.microphoneEnabled && !micPermission) ||
                    (wantCam && !camPermission)
                ) {
                    NorvaTorCrashReporter.log(
                        "voice",
                        "applyDesiredLocalMediaState micPermission=$micPermission cameraPermission=$camPermission micError=${micError?.message.orEmpty()} cameraError=${camError?.message.orEmpty()}",
                    )
                }

                refreshSessionFromRoom(activeRoom)
                // Camera position is reapplied only when the camera was requested, permitted and
                // enabled without error.
                if (
                    camError == null &&
                    wantCam &&
                    camPermission &&
                    shouldReapplyPreferredCameraPosition()
                ) {
                    applyPreferredCameraPosition(activeRoom, 240L)
                }
                // A missing camera permission alone, with no error, is only logged above and sets
                // no error message here.
                if (micError != null || camError != null || (localIntent.microphoneEnabled && !micPermission)) {
                    // selfMuted follows the intent rather than the room, and selfVideo keeps the
                    // refreshed value unless the camera failed or lacks permission.
                    _session.update { current ->
                        current.copy(
                            selfMuted = !localIntent.microphoneEnabled,
                            selfVideo = if (camError == null && camPermission) current.selfVideo else false,
                            errorMessage = when {
                                // Order matters: missing mic permission outranks a mic error,
                                // which outranks camera problems.
                                localIntent.microphoneEnabled && !micPermission -> "Microphone permission is required for voice."
                                micError != null -> micError.message ?: "Microphone is unavailable."
                                wantCam && !camPermission -> "Camera permission is required for video."
                                camError != null -> camError.message ?: "Camera is unavailable."
                                else -> null
                            },
                        )
                    }
                }
                // Runs on every pass that was not superseded, whether or not errors occurred.
                pushCurrentVoiceState()
            }
        }
    }

}
