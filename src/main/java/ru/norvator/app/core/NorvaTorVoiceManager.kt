/*
 * Runs a LiveKit voice session and exposes its session state, voice preferences and audio routes
 * as read-only StateFlows. Preference changes are normalized and persisted. When capture options
 * change, the live microphone track is torn down and republished under a mutex. Voice states
 * reported by the gateway feed a screen-share watch policy, and each one also triggers a refresh
 * from the current Room. A collector on the session flow syncs a foreground service and pushes
 * voice state only when that sync returns a new key.
 */
package ru.norvator.app.core

import android.app.Application
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.norvator.app.runtime.DiscoruRuntime
import ru.norvator.app.ui.l10nf

/**
 * microphonePublisher defaults to publishing on the room's local participant. It is a constructor
 * parameter so the publish step can be replaced.
 */
class NorvaTorVoiceManager(
    private val application: Application,
    private val gateway: NorvaTorGateway,
    private val microphonePublisher: suspend (Room, LocalAudioTrack) -> Boolean = { activeRoom, track ->
        activeRoom.localParticipant.publishAudioTrack(track)
    },
) : Closeable {
    // SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
    // runs a launched block at once when the caller is already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val screenShareDemand = NorvaTorScreenShareDemand(scope)
    private val ownedScreenCaptures = mutableMapOf<Track, NativeScreenCapture>()
    private val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    val session: StateFlow<NorvaTorVoiceSessionState> = _session.asStateFlow()
    private val preferenceStore = NorvaTorVoicePreferenceStore(application)
    private val _preferences = MutableStateFlow(preferenceStore.read())
    val preferences: StateFlow<NorvaTorVoicePreferences> = _preferences.asStateFlow()
    private val _audioRoutes = MutableStateFlow<List<NorvaTorAudioRoute>>(emptyList())
    val audioRoutes: StateFlow<List<NorvaTorAudioRoute>> = _audioRoutes.asStateFlow()
    private val participantVolumes = mutableMapOf<String, Float>()
    // Serializes microphone unpublish, dispose and republish, so two preference updates cannot
    // swap tracks at the same time.
    private val mediaMutex = Mutex()
    // Tracks recorded here are released through disposeOwnedMicrophone rather than a plain dispose
    // call.
    private val ownedMicrophoneTracks = mutableMapOf<Track, Room>()
    private val audioRouteRevision = AtomicLong()

    private var room: Room? = null
    private var roomGeneration = 0L
    private var roomEventsJob: Job? = null
    private var localParticipantEventsJob: Job? = null
    private var activeAttemptId = 0L
    private var nextAttemptId = 0L
    private var currentUser: NorvaTorUser? = null
    private var serverConnectionId: String? = null
    private var pendingJoin: PendingJoinRequest? = null
    private var pendingServerMove: PendingServerMove? = null
    private var serverMoveTimeoutJob: Job? = null
    private var moderatorMuted = false
    private var moderatorDeafened = false
    private var foregroundStateKey: String? = null
    private var screenShareGeneration = 0L
    private var screenShareRestartRequired = false
    private var audioDeviceListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var knownUsers: Map<String, NorvaTorUser> = emptyMap()
    private val joinCoordinator = NorvaTorVoiceJoinCoordinator()
    private var joinTimeoutJob: Job? = null
    private var localIntent = NorvaTorLocalVoiceIntent()
    private var preferredCameraPosition: CameraPosition = CameraPosition.FRONT
    private val screenShareWatch = NorvaTorScreenShareWatchPolicy()
    private var gatewayVoiceStates: Map<String, NorvaTorVoiceState> = emptyMap()

    init {
        // Hands the runtime callbacks for listing screen sources and for starting and stopping
        // native screen share.
        DiscoruRuntime.registerVoiceActions(this, ::activeScreenSources, ::startNativeScreenShare, ::stopNativeScreenShare)
        scope.launch {
            session.collect { value ->
                val updated = foregroundService.syncSessionToService(value, foregroundStateKey, hasMicPermission())
                // The tray update and the voice-state push run only when the service sync returns
                // a different key, so repeated identical sessions do not resend state.
                if (updated != foregroundStateKey) {
                    foregroundStateKey = updated
                    updateWindowsVoiceTray(value)
                    pushCurrentVoiceState()
                }
            }
        }
    }

    fun updatePreferences(value: NorvaTorVoicePreferences) {
        val normalized = value.normalized()
        val previous = _preferences.value
        _preferences.value = normalized
        preferenceStore.save(normalized)
        // Per-participant playback levels apply at once, even when the capture options are
        // unchanged.
        room?.let(::applyRemoteAudioLevels)
        if (previous.captureOptions() == normalized.captureOptions()) return
        scope.launch {
            // After the delay, the coroutine reads the latest preferences, not the value passed
            // in. With two quick changes, the first coroutine applies the newest options and the
            // second stops at the equality check below.
            delay(200)
            val activeRoom = room ?: return@launch
            mediaMutex.withLock {
                // The room may have been replaced during the delay or while waiting for the lock,
                // so a stale room is ignored.
                if (room !== activeRoom) return@withLock
                val options = _preferences.value.captureOptions()
                if (activeRoom.audioTrackCaptureDefaults == options) return@withLock
                activeRoom.audioTrackCaptureDefaults = options
                // With no published microphone, only the defaults change. A later publish picks
                // them up.
                val attachedAudio = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track ?: return@withLock
                val shouldPublish = localIntent.microphoneEnabled
                runCatching {
                    val owned = attachedAudio in ownedMicrophoneTracks
                    activeRoom.localParticipant.unpublishTrack(attachedAudio)
                    // publishMicrophone runs only if the user's intent still has the microphone
                    // enabled.
                    if (owned) disposeOwnedMicrophone(attachedAudio) else attachedAudio.dispose()
                    if (shouldPublish) publishMicrophone(activeRoom)
                }.onFailure { error ->
                    if (room === activeRoom && error !is CancellationException) {
                        _session.update { current ->
                            current.copy(lastError = l10nf("Не удалось применить настройки микрофона: %1\$s", error.message.orEmpty()))
                        }
                    }
                }
                // The session and audio routes are refreshed whether or not the republish
                // succeeded.
                if (room === activeRoom) {
                    refreshSessionFromRoom(activeRoom)
                    refreshAudioRoutes(activeRoom)
                    pushCurrentVoiceState()
                }
            }
        }
    }

    fun setParticipantVolume(userIdOrIdentity: String, volume: Float) {
        // Non-finite input becomes 1. Anything else is clamped to the range 0 to 2, so 3.5 becomes
        // 2 and -1 becomes 0.
        participantVolumes[userIdOrIdentity] = volume.takeIf(Float::isFinite)?.coerceIn(0f, 2f) ?: 1f
        room?.let(::refreshSessionFromRoom)
    }

    fun updateVoiceStates(states: Collection<NorvaTorVoiceState>) {
        // States with a null or blank connectionId are dropped. When two states share a
        // connectionId, associateBy keeps the last one.
        gatewayVoiceStates = states.filter { !it.connectionId.isNullOrBlank() }.associateBy { it.connectionId!! }
        val previousStreamKey = screenShareWatch.viewerStreamKey
        screenShareWatch.update(states.map(::streamAdvertisement))
        _session.update { current -> current.copy(viewerStreamKey = screenShareWatch.viewerStreamKey) }
        room?.let(::refreshSessionFromRoom)
        // Voice state is pushed only when the viewer stream key actually changed.
        if (previousStreamKey != screenShareWatch.viewerStreamKey) pushCurrentVoiceState()
    }

    companion object {
        private const val SCREEN_SHARE_CHANNEL_ID = "norvator-screen-share"
        private const val SCREEN_SHARE_NOTIFICATION_ID = 3401
        /**
         * Matches "user_" followed by digits, with an optional "_"-separated suffix. For example,
         * "user_42_phone" yields groups "42" and "phone".
         */
        private val identityRegex = Regex("^user_(\\d+)(?:_(.+))?$")
    }
}
