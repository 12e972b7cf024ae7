/*
 * Runs a LiveKit voice session and exposes its session state, voice preferences and audio routes
 * as read-only StateFlows. Preference changes are normalized and persisted. When capture options
 * change, the live microphone track is torn down and republished under a mutex. Voice states
 * reported by the gateway feed a screen-share watch policy, and each one also triggers a refresh
 * from the current Room. A collector on the session flow syncs a foreground service and pushes
 * voice state only when that sync returns a new key.
 */
package ru.norvator.app.core

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.Closeable
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.norvator.app.MainActivity
import ru.norvator.app.background.DiscoruBackgroundService
import ru.norvator.app.background.DiscoruServiceActionReceiver
import ru.norvator.app.runtime.DiscoruRuntime
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n
import ru.norvator.app.ui.l10nf

/**
 * microphonePublisher defaults to publishing on the room's local participant. It is a constructor
 * parameter so the publish step can be replaced.
 */
class NorvaTorVoiceManager(
    private val application: Application,
    internal val gateway: NorvaTorGateway,
    private val microphonePublisher: suspend (Room, LocalAudioTrack) -> Boolean = { activeRoom, track ->
        activeRoom.localParticipant.publishAudioTrack(track)
    },
) : Closeable {
    // SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
    // runs a launched block at once when the caller is already on the main thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * screenShareDemand holds the one active capture, and its update decides whether capture
     * continues.
     */
    internal val screenShareDemand = NorvaTorScreenShareDemand(scope)
    /**
     * Keyed by track identity so a disposed capture can remove exactly its own entry.
     */
    internal val ownedScreenCaptures = mutableMapOf<Track, NativeScreenCapture>()
    /**
     * Single source of session state; every change goes through update with copy, so fields that
     * are not named keep their values.
     */
    internal val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    val session: StateFlow<NorvaTorVoiceSessionState> = _session.asStateFlow()
    private val preferenceStore = NorvaTorVoicePreferenceStore(application)
    private val _preferences = MutableStateFlow(preferenceStore.read())
    val preferences: StateFlow<NorvaTorVoicePreferences> = _preferences.asStateFlow()
    private val _audioRoutes = MutableStateFlow<List<NorvaTorAudioRoute>>(emptyList())
    val audioRoutes: StateFlow<List<NorvaTorAudioRoute>> = _audioRoutes.asStateFlow()
    /**
     * Keys may be a full participant identity or an extracted user id, and applyRemoteAudioLevels
     * and buildParticipant look them up in that order.
     */
    private val participantVolumes = mutableMapOf<String, Float>()
    // Serializes microphone unpublish, dispose and republish, camera toggles and media passes, so
    // two preference updates cannot swap tracks at the same time and two quick taps cannot
    // interleave their setCameraEnabled calls.
    private val mediaMutex = Mutex()
    // Tracks recorded here are released through disposeOwnedMicrophone rather than a plain dispose
    // call.
    private val ownedMicrophoneTracks = mutableMapOf<Track, Room>()
    /**
     * Incremented for every route list built, so a queued publish can tell whether a newer list
     * was built after it.
     */
    private val audioRouteRevision = AtomicLong()

    internal var room: Room? = null
    /**
     * Raised for every new room, on every teardown and again when a connect fails. Compared
     * together with the room reference, so the same Room object with a different generation still
     * counts as stale.
     */
    internal var roomGeneration = 0L
    private var roomEventsJob: Job? = null
    private var localParticipantEventsJob: Job? = null
    /**
     * The attempt id used when no join is pending. An attemptId of 0 passed to connectToLiveKit
     * skips the entry check against this value.
     */
    internal var activeAttemptId = 0L
    /**
     * Only ever grows, so each join gets a new id: the first join gets 1 and the next gets 2. Any
     * request still carrying id 1 is then ignored.
     */
    private var nextAttemptId = 0L
    private var currentUser: NorvaTorUser? = null
    /**
     * Fallback connection id, used only when the session state carries none. Overwritten whenever
     * the local identity yields a non-blank connection id, and cleared after a leave update is sent
     * or on a full reset.
     */
    private var serverConnectionId: String? = null
    private var pendingJoin: PendingJoinRequest? = null
    /**
     * Compared by identity in the timeout coroutine to tell this move from a newer one.
     */
    private var pendingServerMove: PendingServerMove? = null
    private var serverMoveTimeoutJob: Job? = null
    /**
     * Moderator flags combine with localIntent: either deafen flag turns off remote subscriptions,
     * and either moderator flag blocks the microphone.
     */
    private var moderatorMuted = false
    private var moderatorDeafened = false
    private var foregroundStateKey: String? = null
    private val foregroundService = DiscoruBackgroundService.Controller(application)
    /**
     * Bumped on every start, stop, failed start, teardown and external stop, so async work and
     * stop callbacks carrying an older capture generation fail isCurrentScreenShare and are ignored.
     */
    internal var screenShareGeneration = 0L
    internal var screenShareRestartRequired = false
    /**
     * Kept so the same listener instance can be unregistered from the room's audio switch handler
     * during teardown.
     */
    private var audioDeviceListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var knownUsers: Map<String, NorvaTorUser> = emptyMap()
    internal val joinCoordinator = NorvaTorVoiceJoinCoordinator()
    private var joinTimeoutJob: Job? = null
    /**
     * What the user asked for. Published selfMuted/selfDeafened and the self-mute/deaf flags sent
     * to the gateway come from here, not from the room's track state.
     */
    private var localIntent = NorvaTorLocalVoiceIntent()
    private var preferredCameraPosition: CameraPosition = CameraPosition.FRONT
    internal val screenShareWatch = NorvaTorScreenShareWatchPolicy()
    /**
     * The latest voice state per connection id, rebuilt from a copy on each update.
     */
    private var gatewayVoiceStates: Map<String, NorvaTorVoiceState> = emptyMap()

    init {
        // Hands the runtime the callbacks for stopping the screen share, leaving the call and
        // toggling the microphone, which the notification actions reach.
        DiscoruRuntime.registerVoiceActions(this, ::stopScreenShare, ::leaveChannel, ::toggleMute)
        scope.launch {
            session.collect { value ->
                val updated = foregroundService.syncSessionToService(value, foregroundStateKey, hasMicPermission())
                // The voice-state push runs only when the service sync returns a different key,
                // so repeated identical sessions do not resend state.
                if (updated != foregroundStateKey) {
                    foregroundStateKey = updated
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
                            current.copy(errorMessage = l10nf("Не удалось применить настройки микрофона: %1\$s", error.message.orEmpty()))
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

    /*
     * Runs a voice session over a LiveKit Room: it decides which remote tracks to subscribe to,
     * switches the audio output route, and publishes, silences or releases the local microphone.
     * Session state lives in MutableStateFlow fields, and the active connection is held in room. Most
     * methods compare a passed room against it by identity (`===`) and stop when they differ, so work
     * for a room that is no longer current does nothing. Microphone tracks created here are recorded
     * with their room so they can be unpublished and disposed. Coroutines run on a SupervisorJob
     * scope, on Main by default.
     */

    private fun streamAdvertisement(state: NorvaTorVoiceState) = NorvaTorScreenShareWatchPolicy.Advertisement(
        guildId = state.guildId,
        channelId = state.channelId,
        userId = state.userId,
        connectionId = state.connectionId,
        streaming = state.selfStream
    )

    /**
     * Returns false without changing anything when the session is not visible or the policy
     * rejects the stream. On success it stores the policy's viewer key, refreshes from the current
     * room if there is one, and pushes the voice state.
     */
    fun watchScreenShare(voiceState: NorvaTorVoiceState): Boolean {
        val current = _session.value
        if (!current.isVisible) return false
        val selected = screenShareWatch.select(
            target = streamAdvertisement(voiceState),
            guildId = current.guildId,
            channelId = current.channelId,
            ownConnectionId = effectiveConnectionId(current)
        )
        if (!selected) return false
        _session.update { state ->
            state.copy(viewerStreamKey = screenShareWatch.viewerStreamKey)
        }
        room?.let(::refreshSessionFromRoom)
        pushCurrentVoiceState()
        return true
    }

    fun stopWatchingScreenShare() {
        screenShareWatch.clear()
        _session.update { state ->
            state.copy(viewerStreamKey = null)
        }
        room?.let(::refreshSessionFromRoom)
        pushCurrentVoiceState()
    }

    private fun shouldSubscribe(room: Room, participant: Participant, source: Track.Source): Boolean {
        // Rejects a room that is no longer current and the local participant, so only remote
        // participants of the active room are considered.
        if (this.room !== room || participant === room.localParticipant) return false
        // The participant must still be in the room's remote map, matched by reference, so a
        // participant who has left is not resubscribed.
        if (!room.remoteParticipants.values.any { it === participant }) return false
        val current = _session.value
        // A participant without an identity is never subscribed, because the user and connection
        // ids are taken from it.
        val identity = participant.identity?.value ?: return false
        return screenShareWatch.shouldSubscribe(
            source = when (source) {
                Track.Source.MICROPHONE -> NorvaTorScreenShareWatchPolicy.Source.Microphone
                Track.Source.CAMERA -> NorvaTorScreenShareWatchPolicy.Source.Camera
                Track.Source.SCREEN_SHARE -> NorvaTorScreenShareWatchPolicy.Source.ScreenVideo
                // Any source not listed here maps to Unknown and is left to the policy.
                Track.Source.SCREEN_SHARE_AUDIO -> NorvaTorScreenShareWatchPolicy.Source.ScreenAudio
                else -> NorvaTorScreenShareWatchPolicy.Source.Unknown
            },
            guildId = current.guildId,
            channelId = current.channelId,
            userId = extractUserId(identity),
            connectionId = extractConnectionId(identity),
            ownConnectionId = effectiveConnectionId(current),
            canSubscribe = room.localParticipant.permissions?.canSubscribe == true,
            deafened = localIntent.deafened || moderatorDeafened
        )
    }

    private fun reconcileRemoteSubscriptions(room: Room) {
        if (this.room !== room) return
        room.remoteParticipants.values.forEach { participant ->
            participant.trackPublications.values.forEach { publication ->
                val remote = publication as? RemoteTrackPublication ?: return@forEach
                val enabled = shouldSubscribe(room, participant, remote.source)
                // Each property is written only when it differs. An unwanted track is disabled,
                // and its volume set to 0 if it is audio, before the subscription is dropped.
                if (remote.track?.enabled != enabled) remote.track?.enabled = enabled
                if (!enabled) (remote.track as? RemoteAudioTrack)?.setVolume(0.0)
                if (remote.isDesired != enabled) remote.setSubscribed(enabled)
            }
        }
    }

    fun selectAudioRoute(id: String?) {
        val activeRoom = room ?: return
        val handler = activeRoom.audioSwitchHandler ?: return
        val selectedDevice = id?.let { requestedRouteId ->
            handler.availableAudioDevices.firstOrNull { audioRouteId(it) == requestedRouteId }
        }
        // An id that matches no available device leaves the route unchanged; a null id passes null
        // to selectDevice.
        if (id != null && selectedDevice == null) return
        handler.selectDevice(selectedDevice)
        // Re-read the available routes shortly after switching.
        scope.launch {
            // After 200 ms, routes are refreshed only if the same room is still active.
            delay(200)
            if (room === activeRoom) refreshAudioRoutes(activeRoom)
        }
    }

    private suspend fun publishMicrophone(activeRoom: Room): Boolean {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) return false
        // Needs the OS record permission, a current room, the local intent to use the mic, and no
        // moderator block or publish restriction.
        if (room !== activeRoom || !localIntent.microphoneEnabled || !microphonePermitted(activeRoom)) return false
        val publication = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
        // An existing publication is reused: it is unmuted and enabled, and success depends only
        // on it having a track.
        if (publication != null) {
            publication.muted = false
            publication.track?.enabled = true
            return publication.track != null
        }
        val track = activeRoom.localParticipant.createAudioTrack(
            options = _preferences.value.captureOptions()
        )
        // The new track starts disabled and is recorded before any further call, so every failure
        // path below can dispose it.
        track.enabled = false
        ownedMicrophoneTracks[track] = activeRoom
        val published = try {
            // Conditions are checked again because they may have changed while the track was being
            // created.
            if (room !== activeRoom || !localIntent.microphoneEnabled || !microphonePermitted(activeRoom)) {
                disposeOwnedMicrophone(track)
                return false
            }
            track.start()
            microphonePublisher(activeRoom, track)
        } catch (error: Exception) {
            disposeOwnedMicrophone(track)
            throw error
        }
        // Publishing suspends. If the room changed, the track was released elsewhere (no longer in
        // the map), or intent or permission changed meanwhile, the track is unpublished and
        // disposed, and false is returned.
        val stillCurrent = room === activeRoom &&
            ownedMicrophoneTracks.containsKey(track) &&
            localIntent.microphoneEnabled &&
            microphonePermitted(activeRoom)
        if (published && stillCurrent) return true
        runCatching { activeRoom.localParticipant.unpublishTrack(track) }
        disposeOwnedMicrophone(track)
        return false
    }

    private fun silenceLocalMicrophones(activeRoom: Room) {
        // Copied to a list so the map is not read while it is being changed; publication muting is
        // separate from the owned tracks.
        val owned = ownedMicrophoneTracks.filterValues { it === activeRoom }.keys.toList()
        owned.forEach { track -> runCatching { track.enabled = false } }
        activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.let { publication ->
            runCatching { publication.track?.enabled = false }
            runCatching { publication.muted = true }
        }
    }

    private fun disposeOwnedMicrophone(track: Track) {
        // remove returns null for a track that is not owned, so each track is stopped and disposed
        // only once.
        if (ownedMicrophoneTracks.remove(track) == null) return
        runCatching { track.stop() }
        runCatching { track.dispose() }
    }

    private fun releaseOwnedMicrophones(activeRoom: Room) {
        // A snapshot is needed because disposeOwnedMicrophone removes entries from the map during
        // the loop.
        val owned = ownedMicrophoneTracks.filterValues { it === activeRoom }.keys.toList()
        owned.forEach {
            runCatching { activeRoom.localParticipant.unpublishTrack(it) }
            disposeOwnedMicrophone(it)
        }
    }

    private fun sourcePermitted(activeRoom: Room, source: Track.Source): Boolean {
        val permissions = activeRoom.localParticipant.permissions ?: return false
        // An empty canPublishSources list allows every source once canPublish is true.
        return permissions.canPublish &&
            (permissions.canPublishSources.isEmpty() || permissions.canPublishSources.contains(source))
    }

    private fun microphonePermitted(activeRoom: Room): Boolean =
        !moderatorMuted &&
            !moderatorDeafened &&
            sourcePermitted(activeRoom, Track.Source.MICROPHONE)

    /*
     * Keeps a connected room's local microphone, speaker mute and list of audio output routes in step
     * with the user's intent, the moderator flags and platform permissions, and sets each remote audio
     * track's playback volume. Coroutines run on the main dispatcher, and a mutex lets only one
     * microphone reconciliation run at a time. Each piece of async work captures the room and a
     * generation number, and checks both against the current fields before acting, so work left over
     * from a replaced or reconnected room is dropped. Route lists also carry a revision number, so
     * only the newest list is published.
     */

    /**
     * Runs asynchronously, and its outcome shows up only through the session error and
     * refreshSessionFromRoom.
     */
    internal fun reconcileLocalMicrophone(
        activeRoom: Room,
        generation: Long
    ) {
        scope.launch {
            mediaMutex.withLock {
                // Checked inside the lock because this run may have waited behind an earlier
                // reconciliation while the room changed or disconnected.
                if (room !== activeRoom || roomGeneration != generation || _session.value.connectionState != NorvaTorVoiceConnectionState.Connected) {
                    return@withLock
                }

                val wantedIntent = localIntent
                // The microphone may be on only if the intent allows it given the moderator flags
                // and the room's publish permission, and the app holds RECORD_AUDIO.
                val microphoneMayEnable = wantedIntent.microphoneEnabledWhenPermitted(
                    moderatorMuted = moderatorMuted,
                    moderatorDeafened = moderatorDeafened,
                    canPublishMicrophone = sourcePermitted(activeRoom, Track.Source.MICROPHONE)
                ) && hasPermission(Manifest.permission.RECORD_AUDIO)
                // Reference snapshot of the intent, later compared with === to tell whether the
                // intent was replaced while this run was suspended.
                val wantedMicrophone = localIntent

                // runCatching also catches CancellationException, so the follow-up below still
                // runs, and cancellation is filtered out before any error is reported.
                val result = runCatching {
                    // A null permissions object gives null == false, which is false, so only an
                    // explicit canSubscribe of false mutes the speaker.
                    val speakerMuted = localIntent.deafened ||
                        moderatorDeafened ||
                        activeRoom.localParticipant.permissions?.canSubscribe == false
                    activeRoom.setSpeakerMute(speakerMuted)

                    if (microphoneMayEnable) {
                        // Publishes only when no enabled microphone track exists, so repeated runs
                        // don't republish, and a false result becomes an IllegalStateException
                        // through check.
                        if (!hasEnabledTrack(activeRoom.localParticipant, Track.Source.MICROPHONE)) {
                            check(publishMicrophone(activeRoom)) {
                                l10n("Не удалось включить микрофон.")
                            }
                        }
                    } else {
                        activeRoom.localParticipant.setMicrophoneEnabled(false)
                    }
                }

                // Permissions are evaluated again after the suspension points above, and only
                // for the room that is still current.
                if (room === activeRoom && roomGeneration == generation) {
                    val microphoneStillPermitted = localIntent.microphoneEnabledWhenPermitted(
                        moderatorMuted = moderatorMuted,
                        moderatorDeafened = moderatorDeafened,
                        canPublishMicrophone = sourcePermitted(activeRoom, Track.Source.MICROPHONE)
                    ) && hasPermission(Manifest.permission.RECORD_AUDIO)
                    // An error is shown only for a real failure while the microphone is still
                    // wanted and allowed and the intent object is the one this run acted on.
                    if (result.isFailure && result.exceptionOrNull() !is CancellationException && microphoneStillPermitted && localIntent === wantedMicrophone) {
                        _session.update {
                            it.copy(errorMessage = l10n("Не удалось восстановить микрофон."))
                        }
                    } else if (microphoneMayEnable) {
                        _session.update {
                            it.copy(errorMessage = null)
                        }
                    }
                    refreshSessionFromRoom(activeRoom)
                }
            }
        }
    }

    /**
     * Calls the listener once with the current devices, so routes appear before any change event.
     */
    private fun bindAudioRoutes(activeRoom: Room, generation: Long) {
        val handler = activeRoom.audioSwitchHandler ?: return
        val listener: (List<AudioDevice>, AudioDevice?) -> Unit = { devices, selected ->
            publishAudioRoutes(activeRoom, generation, devices, selected)
        }
        audioDeviceListener = listener
        handler.registerAudioDeviceChangeListener(listener)
        listener(handler.availableAudioDevices, handler.selectedAudioDevice)
    }

/**
 * Uses the current generation, so it republishes only for the room that is still current.
 */
internal fun refreshAudioRoutes(activeRoom: Room) {
        if (room !== activeRoom) return
        val handler = activeRoom.audioSwitchHandler ?: return
        publishAudioRoutes(
            activeRoom = activeRoom,
            generation = roomGeneration,
            devices = handler.availableAudioDevices,
            selected = handler.selectedAudioDevice
        )
    }

    private fun publishAudioRoutes(
        activeRoom: Room,
        generation: Long,
        devices: List<AudioDevice>,
        selected: AudioDevice?
    ) {
        if (room !== activeRoom || roomGeneration != generation) return
        val routes = devices.map { device ->
            NorvaTorAudioRoute(
                id = audioRouteId(device),
                name = device.name,
                selected = device == selected
            )
        }
        // The revision is taken before launching, so revision order follows call order, and only
        // the last call's list survives.
        val revision = audioRouteRevision.incrementAndGet()
        scope.launch {
            // Only the newest revision for the same room generation may replace the routes.
            if (room !== activeRoom || roomGeneration != generation || audioRouteRevision.get() != revision) {
                return@launch
            }
            _audioRoutes.value = routes
            NorvaTorCrashReporter.log(
                "voice",
                "Audio routes available=${routes.size} selected=${routes.any { it.selected }}"
            )
        }
    }

    /**
     * Adding the concrete class name keeps two device types with the same name apart.
     */
    private fun audioRouteId(device: AudioDevice): String =
        "${device::class.java.simpleName}:${device.name}"

    private fun applyRemoteAudioLevels(activeRoom: Room) {
        // Ignore calls bound to a room that is no longer the current one.
        if (room !== activeRoom) return
        // Whether anyone is speaking goes into playbackGain, which also depends on whether the
        // track is screen-share audio.
        val anyoneSpeaking = activeRoom.activeSpeakers.any { participant ->
            hasEnabledTrack(participant, Track.Source.MICROPHONE) && participant.isSpeaking
        }
        val preferences = _preferences.value
        activeRoom.remoteParticipants.values.forEach { participant ->
            val identity = participant.identity?.value ?: participant.sid.value
            val participantAmount = participantVolumes[identity]
                ?: extractUserId(identity)?.let { participantVolumes[it] }
                ?: 1f
            participant.trackPublications.values.forEach { publication ->
                (publication.track as? RemoteAudioTrack)?.setVolume(
                    if (shouldSubscribe(activeRoom, participant, publication.source)) {
                        preferences.playbackGain(
                            publication.source == Track.Source.SCREEN_SHARE_AUDIO,
                            anyoneSpeaking,
                            participantAmount
                        )
                    } else 0.0
                )
            }
        }

    }

    /**
     * Setting the user refreshes the session of the current room, if there is one, so derived
     * state reflects the new user.
     */
    fun setCurrentUser(user: NorvaTorUser?) {
        currentUser = user
        val room = this.room
        if (room != null) {
            refreshSessionFromRoom(room)
        }
    }

    fun setKnownUsers(users: Map<String, NorvaTorUser>) {
        knownUsers = users
        val room = this.room
        if (room != null) {
            refreshSessionFromRoom(room)
        }
    }
    /*
     * Runs one voice session at a time: it joins and leaves channels and switches the microphone,
     * deafen and camera on the current LiveKit room. All work runs on a main-thread scope whose
     * SupervisorJob stops one failed launch from cancelling the others. Session state is published
     * through a MutableStateFlow that the toggles change by copy. A join first tears down the previous
     * session, takes a fresh attempt id, stores a pending request and passes it to the join
     * coordinator, which may release it at once or later through onGatewayReady. Camera changes are
     * serialised on a mutex and check the room identity before and after the suspending call.
     */
    fun joinChannel(channel: NorvaTorChannel, startMuted: Boolean) {
        // An explicit join replaces any queued server move and its timeout.
        pendingServerMove = null
        serverMoveTimeoutJob?.cancel()
        serverMoveTimeoutJob = null
        NorvaTorCrashReporter.log(
            "voice",
            "joinChannel channel=${channel.id} guild=${channel.guildId.orEmpty()} startMuted=$startMuted",
        )
        scope.launch {
            val current = _session.value
            // A repeat join for a channel that is already waiting, connecting, connected or
            // reconnecting does nothing. The same channel in any other state is torn down and
            // tried again.
            val sameTarget = current.channelId == channel.id && current.guildId == channel.guildId
            val alreadyUsable = current.connectionState == NorvaTorVoiceConnectionState.WaitingForServer ||
                current.connectionState == NorvaTorVoiceConnectionState.ConnectingRtc ||
                current.connectionState == NorvaTorVoiceConnectionState.Connected ||
                current.connectionState == NorvaTorVoiceConnectionState.Reconnecting
            if (sameTarget && alreadyUsable) return@launch

            if (sameTarget) {
                // The same target is disconnected with a first argument of false, while a
                // different channel passes true.
                disconnectInternal(false, false)
            } else if (current.channelId != null) {
                disconnectInternal(true, false)
            }
            serverConnectionId = null
            localIntent = NorvaTorLocalVoiceIntent(startMuted)
            nextAttemptId += 1L
            val attemptId = nextAttemptId
            activeAttemptId = attemptId
            pendingJoin = PendingJoinRequest(channel.guildId, channel.id, channel.title(currentUser?.id), startMuted, attemptId)
            // The state is set to WaitingForServer before any request is sent, so an immediate
            // second call for this channel hits the early return above.
            _session.value = NorvaTorVoiceSessionState(
                connectionState = NorvaTorVoiceConnectionState.WaitingForServer,
                guildId = channel.guildId,
                channelId = channel.id,
                channelName = channel.title(currentUser?.id),
                selfMuted = startMuted,
            )
            // A null result sends nothing here. A later onGatewayReady may return the request,
            // which is then sent through sendCoordinatedJoin.
            joinCoordinator.request(
                NorvaTorVoiceJoinCoordinator.Request(
                    guildId = channel.guildId,
                    channelId = channel.id,
                    attemptId = attemptId,
                ),
            )?.let { request ->
                sendCoordinatedJoin(request)
            }
            // Only the newest attempt's timer is kept, and it receives that attempt's id.
            joinTimeoutJob?.cancel()
            joinTimeoutJob = scope.launch {
                failUnansweredJoin(attemptId)
            }
        }
    }

    fun onGatewayReady(socketGeneration: Long) {
        joinCoordinator.onReady(socketGeneration)?.let { request ->
            sendCoordinatedJoin(request)
        }
    }

    fun acceptsGatewaySocket(socketGeneration: Long): Boolean = joinCoordinator.acceptsSocket(socketGeneration)

    /**
     * The gateway's voice dispatches: a ready or resumed socket releases a waiting join, the voice
     * server's answer (from the current socket only) connects the room, and voice states keep the
     * channel's map and the user's own state in step.
     */
    fun handleGatewayDispatch(dispatch: NorvaTorGatewayDispatch) {
        when (dispatch.type) {
            "READY", "RESUMED" -> onGatewayReady(dispatch.socketGeneration)
            "VOICE_SERVER_UPDATE" -> if (acceptsGatewaySocket(dispatch.socketGeneration)) {
                handleVoiceServerUpdate(parseVoiceServerUpdate(dispatch.payload))
            }
            "VOICE_STATE_UPDATE" -> handleVoiceStateUpdate(parseVoiceState(dispatch.payload))
        }
    }

    private fun sendCoordinatedJoin(request: NorvaTorVoiceJoinCoordinator.Request) {
        // Drops any request whose attempt id no longer matches the pending join, for example one
        // released after a newer join replaced it.
        val pending = pendingJoin?.takeIf { it.attemptId == request.attemptId } ?: return
        // The first update carries only the starting mute choice. Deafen, video and streaming
        // start off, and no connection id is sent yet.
        sendVoiceUpdate(
            channelId = pending.channelId,
            guildId = pending.guildId,
            selfMuted = pending.startMuted,
            selfDeafened = false,
            selfVideo = false,
            selfStreaming = false,
            connectionId = null,
        )
    }

    fun leaveChannel() {
        pendingServerMove = null
        serverMoveTimeoutJob?.cancel()
        serverMoveTimeoutJob = null
        NorvaTorCrashReporter.log("voice", "leaveChannel requested")
        scope.launch { disconnectInternal(true, true) }
    }

    fun toggleMute() {
        // Without a live room the toggle is ignored, and the intent and session stay unchanged.
        val activeRoom = room ?: return
        localIntent = localIntent.toggleMicrophone()
        _session.update { it.copy(selfMuted = !localIntent.microphoneEnabled, errorMessage = null) }
        // The microphone is silenced before reconciling, so muting takes effect at once.
        if (!localIntent.microphoneEnabled) silenceLocalMicrophones(activeRoom)
        reconcileLocalMicrophone(activeRoom, roomGeneration)
        pushCurrentVoiceState()
    }

    fun toggleDeafen() {
        val activeRoom = room ?: return
        localIntent = localIntent.toggleDeafen()
        _session.update {
            it.copy(
                selfMuted = !localIntent.microphoneEnabled,
                selfDeafened = localIntent.deafened,
                errorMessage = null,
            )
        }
        if (!localIntent.microphoneEnabled) silenceLocalMicrophones(activeRoom)
        // Wrapped so a failing speaker call cannot skip the reconcile, refresh and state push that
        // follow.
        runCatching {
            // Speakers stay muted while deafened or when the server forbids subscribing.
            val mute = localIntent.deafened ||
                moderatorDeafened ||
                activeRoom.localParticipant.permissions?.canSubscribe == false
            activeRoom.setSpeakerMute(mute)
        }
        reconcileLocalMicrophone(activeRoom, roomGeneration)
        refreshSessionFromRoom(activeRoom)
        pushCurrentVoiceState()
    }

    fun toggleCamera() {
        val activeRoom = room ?: return
        scope.launch {
            mediaMutex.withLock {
                // If the room changed while waiting for the mutex, this toggle belongs to an old
                // session and is dropped.
                if (room !== activeRoom) return@launch
                val enabled = !localIntent.cameraEnabled
                NorvaTorCrashReporter.log("voice", "toggleCamera targetEnabled=$enabled")
                // Only enabling needs the permission, so turning the camera off always proceeds.
                if (enabled && !hasPermission(Manifest.permission.CAMERA)) {
                    _session.update {
                        it.copy(selfVideo = false, errorMessage = "Camera permission is required for video.")
                    }
                    return@launch
                }
                val result = runCatching {
                    if (!activeRoom.localParticipant.setCameraEnabled(enabled)) {
                        error(l10n("Не удалось переключить камеру."))
                    }
                }
                // Checked again because setCameraEnabled suspends, and the room may have been
                // replaced meanwhile.
                if (room !== activeRoom) return@launch
                result.onSuccess {
                    localIntent = localIntent.copy(cameraEnabled = enabled)
                    _session.update { it.copy(selfVideo = enabled, errorMessage = null) }
                    refreshSessionFromRoom(activeRoom)
                    // The preferred camera position is applied again after a 240 ms delay, and
                    // only when turning the camera on.
                    if (enabled && shouldReapplyPreferredCameraPosition()) {
                        applyPreferredCameraPosition(activeRoom, delayMs = 240L)
                    }
                    pushCurrentVoiceState()
                }.onFailure { error ->
                    NorvaTorCrashReporter.log(
                        "voice",
                        "toggleCamera failed: ${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                    )
                    // On failure the session shows the camera as off, while localIntent keeps its
                    // previous camera value.
                    _session.update { it.copy(selfVideo = false, errorMessage = error.message ?: "Camera is unavailable.") }
                }
            }
        }
    }

    /*
     * Runs the media side of a voice session on an active Room: switching the camera, the screen share
     * lifecycle and attaching video renderers. Each action writes its results into the shared _session
     * flow, then calls refreshSessionFromRoom and pushCurrentVoiceState. Screen sharing is guarded by
     * screenShareGeneration: every start, stop or failed start bumps it, and async work checks it
     * before acting. screenShareDemand holds the one active capture, and its update decides whether
     * capture continues.
     */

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
            _session.update { it.copy(errorMessage = null) }
            return
        }
        // CameraFacingSwitchTask switches the published camera track, or, with no camera track,
        // reapplies the preferred position once video is on.
        scope.launch {
            CameraFacingSwitchTask(activeRoom, this@NorvaTorVoiceManager, nextDirection).run()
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
                    // This callback stops the share only while this request is still current.
                    onStop = ScreenShareTrackHandler(this@NorvaTorVoiceManager, activeRoom, generation),
                )
                val capture = NativeScreenCapture(activeRoom, publication, generation)
                createdCapture = capture
                ownedScreenCaptures[publication] = capture
                // The stop callback refreshes and pushes state only for the current generation and
                // room.
                screenShareDemand.start(
                    capture = capture,
                    isCurrent = ScreenShareCaptureCheck(this@NorvaTorVoiceManager, activeRoom, generation),
                    onStopped = ScreenShareStopHandler(this@NorvaTorVoiceManager, activeRoom, generation),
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
                    it.copy(selfStreaming = true, errorMessage = null, screenShareRestartRequired = false)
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
                            selfStreaming = false,
                            errorMessage = error.message ?: l10n("Не удалось запустить демонстрацию экрана."),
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
        _session.update { it.copy(selfStreaming = false, errorMessage = null) }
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
            hasViewers = hasViewer,
            permitted = sourcePermitted(activeRoom, Track.Source.SCREEN_SHARE),
            connected = activeRoom.state == Room.State.CONNECTED,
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

    /*
     * Turns gateway voice events for the signed-in user into LiveKit connections and session state.
     * Voice server updates decide whether to connect and under which attempt id. Voice state updates
     * track every connection's state and handle the user's own echo: server moves, disconnects and
     * moderator mute or deaf. Both handlers share the attempt counters, the pending join, the pending
     * server move and the session flow. They consult the join coordinator first, so replies for
     * retired or superseded attempts are dropped. Connection work runs on a supervised
     * Default-dispatcher scope.
     */

    /**
     * Checks run in a fixed order: a pending server move, then the coordinator filters, then the
     * channel and guild match, then duplicate or foreign connections, and only then a connection
     * attempt.
     */
    fun handleVoiceServerUpdate(update: NorvaTorVoiceServerUpdate) {
        NorvaTorCrashReporter.log(
            "voice",
            "handleVoiceServerUpdate guild=${update.guildId.orEmpty()} channel=${update.channelId.orEmpty()} connection=${update.connectionId.orEmpty()} endpoint=${update.endpoint}",
        )
        val pendingFreshSession = pendingServerMove
        if (
            pendingFreshSession != null &&
            update.channelId == pendingFreshSession.channelId &&
            update.guildId == pendingFreshSession.guildId
        ) {
            // A matching server move is consumed before any coordinator check. Its timeout is
            // cancelled here, so the 8-second fallback cannot rejoin a second time.
            pendingServerMove = null
            serverMoveTimeoutJob?.cancel()
            serverMoveTimeoutJob = null
            // The pre-increment makes the new attempt larger than every earlier one. For example,
            // nextAttemptId 4 becomes 5, and activeAttemptId becomes 5.
            val freshAttempt = ++nextAttemptId
            activeAttemptId = freshAttempt
            // Clearing the join means later updates are matched against the move's channel in the
            // session, not an older join target.
            pendingJoin = null
            _session.update { current ->
                current.copy(
                    connectionState = NorvaTorVoiceConnectionState.WaitingForServer,
                    guildId = pendingFreshSession.guildId,
                    channelId = pendingFreshSession.channelId,
                    channelName = pendingFreshSession.channel.title(currentUser?.id),
                    connectionId = null,
                )
            }
            scope.launch { connectToLiveKit(update, freshAttempt) }
            return
        }
        if (joinCoordinator.waitingForFreshSession || joinCoordinator.isRetired(update.connectionId)) {
            return
        }
        if (joinCoordinator.awaitingServer) {
            // A null result means the update matches no outstanding join, so it is ignored.
            val matched = joinCoordinator.acknowledge(update.guildId, update.channelId, update.connectionId)
                ?: return
            if (!matched.activate) {
                NorvaTorCrashReporter.log(
                    "voice",
                    "Discarding superseded join reply; nextAttempt=${matched.next?.attemptId ?: "null"}",
                )
                // A reply to a superseded join is answered by leaving on that connection id, muted
                // and deafened. The next queued join, if any, is sent afterwards.
                sendVoiceUpdate(
                    channelId = null,
                    guildId = update.guildId,
                    selfMuted = true,
                    selfDeafened = true,
                    selfVideo = false,
                    selfStreaming = false,
                    connectionId = update.connectionId,
                )
                matched.next?.let(::sendCoordinatedJoin)
                return
            }
        }
        val state = _session.value
        val pendingJoin = pendingJoin
        // The pending join's target wins over the session's. With no known channel, nothing
        // connects.
        val expectedChannel = pendingJoin?.channelId ?: state.channelId ?: return
        val expectedGuild = pendingJoin?.guildId ?: state.guildId
        // Missing ids in the update are filled from the expected ones. For example, a null
        // channelId with "c1" expected is treated as "c1".
        val updateGuild = update.guildId ?: expectedGuild
        val updateChannel = update.channelId ?: expectedChannel
        // A guild mismatch rejects the update only when both guilds are known.
        if (expectedGuild != null && updateGuild != null && expectedGuild != updateGuild) return
        if (expectedChannel != updateChannel) return
        // The room is live on this channel with the same non-blank connection id and has not
        // failed or disconnected, so the update is a repeat and no reconnect happens.
        if (
            room != null &&
            state.channelId == updateChannel &&
            !update.connectionId.isNullOrBlank() &&
            effectiveConnectionId(state) == update.connectionId &&
            state.connectionState != NorvaTorVoiceConnectionState.Failed &&
            state.connectionState != NorvaTorVoiceConnectionState.Disconnected
        ) {
            return
        }
        // With a room and no join in flight, a non-blank id different from the session's
        // connection id is ignored.
        if (
            room != null &&
            pendingJoin == null &&
            state.connectionId != null &&
            !update.connectionId.isNullOrBlank() &&
            update.connectionId != state.connectionId
        ) {
            return
        }
        // Only non-blank ids are stored, so a blank update keeps the previous id.
        if (!update.connectionId.isNullOrBlank()) {
            serverConnectionId = update.connectionId
        }
        scope.launch {
            connectToLiveKit(
                update.copy(guildId = updateGuild, channelId = updateChannel),
                pendingJoin?.attemptId ?: activeAttemptId,
            )
        }
    }

    fun handleVoiceStateUpdate(voiceState: NorvaTorVoiceState, moveDestination: NorvaTorChannel? = null) {
        // Voice states are keyed by connection id, and a null channel removes the entry. States
        // without a non-blank connection id are not tracked. The map is copied, then handed to
        // updateVoiceStates.
        voiceState.connectionId?.takeIf(String::isNotBlank)?.let { connectionId ->
            val nextStates = gatewayVoiceStates.toMutableMap()
            if (voiceState.channelId == null) {
                nextStates.remove(connectionId)
            } else {
                nextStates[connectionId] = voiceState
            }
            updateVoiceStates(nextStates.values)
        }

        val userId = currentUser?.id ?: return
        if (voiceState.userId != userId) return
        // While a join is in flight, the user's own echoes are ignored so they cannot overwrite
        // the session. Echoes from a retired connection are ignored as well.
        if (
            joinCoordinator.waitingForFreshSession ||
            joinCoordinator.awaitingServer ||
            joinCoordinator.isRetired(voiceState.connectionId)
        ) {
            return
        }
        val current = _session.value
        if (
            !NorvaTorVoiceEventPolicy.acceptsLocalState(
                channelId = current.channelId,
                guildId = current.guildId,
                pendingChannelId = pendingJoin?.channelId,
                connectionId = effectiveConnectionId(current),
                incomingChannelId = voiceState.channelId,
                incomingGuildId = voiceState.guildId,
                incomingConnectionId = voiceState.connectionId,
            )
        ) {
            return
        }
        voiceState.connectionId?.takeIf(String::isNotBlank)?.let { serverConnectionId = it }
        NorvaTorCrashReporter.log(
            "voice",
            "Local voice echo channel=${voiceState.channelId.orEmpty()} connection=${voiceState.connectionId.orEmpty()} mute=${voiceState.selfMute} deaf=${voiceState.selfDeaf}; intendedMute=${localIntent.microphoneMuted} intendedDeaf=${localIntent.deafened}",
        )

        // The server moved us to another channel: wait for its voice server update, or rejoin after a timeout.
        val serverMoveDestination = voiceState.moveToChannelId
        if (
            voiceState.channelId == null &&
            !serverMoveDestination.isNullOrBlank() &&
            current.channelId != null
        ) {
            // Without a supplied channel, a placeholder is built from the destination id and guild
            // with a generic voice-channel title.
            val destination = moveDestination ?: NorvaTorChannel(
                serverMoveDestination,
                voiceState.guildId,
                "Голосовой канал",
                null,
                null,
                2,
                0,
                emptyList(),
            )
            val move = PendingServerMove(voiceState.guildId, serverMoveDestination, destination)
            pendingServerMove = move
            // Screen-share watching is cleared because the watched streams belong to the channel
            // being left.
            screenShareWatch.clear()
            _session.update { state ->
                state.copy(
                    errorMessage = null,
                )
            }
            room?.let(::refreshSessionFromRoom)
            serverMoveTimeoutJob?.cancel()
            serverMoveTimeoutJob = scope.launch {
                delay(8_000)
                // The identity check makes the fallback a no-op if this move was consumed by a
                // server update or replaced by a newer move. The rejoin keeps the intended
                // microphone mute.
                if (pendingServerMove === move) {
                    pendingServerMove = null
                    joinChannel(destination, localIntent.microphoneMuted)
                }
            }
            return
        }

        // Leaving with no move destination ends the whole session.
        if (voiceState.channelId == null && current.channelId != null) {
            scope.launch { disconnectInternal(false, true) }
            return
        }

        _session.update { state ->
            state.copy(
                connectionId = voiceState.connectionId ?: effectiveConnectionId(state),
            )
        }
        // The moderator flags are kept in fields as well as in the session.
        moderatorMuted = voiceState.mute
        moderatorDeafened = voiceState.deaf
        _session.update { state ->
            state.copy(
                moderatorMuted = moderatorMuted,
                moderatorDeafened = moderatorDeafened,
            )
        }
        room?.let { activeRoom ->
            reconcileLocalMicrophone(activeRoom, roomGeneration)
            refreshSessionFromRoom(activeRoom)
        }
    }
    /*
     * Runs one voice session on a LiveKit room and mirrors its state into a MutableStateFlow that
     * other code observes. connectToLiveKit takes a server update, tears down any previous room while
     * keeping the pending join, creates a room, binds event collectors tagged with a generation
     * number, then connects and writes success or failure back to the session flow. The room
     * reference, roomGeneration and activeAttemptId together let late event callbacks and slow
     * connects detect they were superseded and drop their work. close tears the session down and
     * cancels the shared scope last, so no collector can be launched afterwards.
     */

    override fun close() {
        disconnectInternal(notifyServer = true, resetState = true)
        DiscoruBackgroundService.stop(application)
        DiscoruRuntime.unregisterVoiceActions(this)
        scope.cancel()
    }

    private suspend fun connectToLiveKit(update: NorvaTorVoiceServerUpdate, attemptId: Long) {
        NorvaTorCrashReporter.log(
            "voice",
            "connectToLiveKit attempt=$attemptId channel=${update.channelId.orEmpty()} connection=${update.connectionId.orEmpty()}"
        )
        // A newer join attempt has superseded this one.
        if (attemptId != 0L && attemptId != activeAttemptId) return
        val currentState = _session.value

        // Only a non-blank id replaces the remembered one, which is later a fallback when
        // reporting a failed connect.
        update.connectionId?.takeIf { it.isNotBlank() }?.let {
            serverConnectionId = it
        }

        // Already connected to this channel with the same connection: nothing to do.
        val sameRoom = room != null && currentState.channelId == update.channelId
        // Example: room in channel "a", connection "c1", state Connected, and an update for "a"
        // with "c1" returns here; the same update while Failed or Disconnected builds a fresh
        // room.
        if (
            sameRoom &&
            !update.connectionId.isNullOrBlank() &&
            effectiveConnectionId(currentState) == update.connectionId &&
            currentState.connectionState != NorvaTorVoiceConnectionState.Failed &&
            currentState.connectionState != NorvaTorVoiceConnectionState.Disconnected
        ) {
            return
        }

        // preservePendingJoin keeps the join request alive through teardown of the old room; it is
        // cleared only after this connect succeeds or fails.
        disconnectInternal(notifyServer = false, resetState = false, preservePendingJoin = true)

        val newRoom = LiveKit.create(
            application,
            RoomOptions(false, false, null, _preferences.value.captureOptions())
        )
        // Example: roomGeneration 3 gives this room generation 4, and its collectors act only
        // while roomGeneration is still 4.
        val generation = roomGeneration + 1
        roomGeneration = generation
        room = newRoom
        bindRoomEvents(newRoom, generation)
        bindAudioRoutes(newRoom, generation)

        // Compare-and-set retries if another coroutine changed the session between read and write,
        // so neither update is lost.
        while (true) {
            val current = _session.value
            val next = current.copy(
                connectionState = NorvaTorVoiceConnectionState.ConnectingRtc,
                connectionId = update.connectionId ?: effectiveConnectionId(current),
                rtcRoom = newRoom,
                errorMessage = null
            )
            if (_session.compareAndSet(current, next)) break
        }

        try {
            val endpoint = normalizeLiveKitEndpoint(update.endpoint)
            newRoom.connect(endpoint, update.token, ConnectOptions(false, null, null, false, false))
            // The room was replaced or the attempt superseded while connecting.
            if (room !== newRoom || roomGeneration != generation || activeAttemptId != attemptId) {
                // The orphaned room is freed without touching session state, which now belongs to
                // the newer room or attempt.
                releaseOwnedMicrophones(newRoom)
                newRoom.release()
                return
            }
            NorvaTorCrashReporter.log("voice", "LiveKit connected endpoint=$endpoint")
            refreshAudioRoutes(newRoom)
            while (true) {
                val current = _session.value
                val next = current.copy(
                    connectionState = NorvaTorVoiceConnectionState.Connected,
                    connectionId = update.connectionId ?: effectiveConnectionId(current),
                    errorMessage = null
                )
                if (_session.compareAndSet(current, next)) break
            }
            refreshSessionFromRoom(newRoom)
            pendingJoin = null
        } catch (error: Exception) {
            // Unlike the success path, attemptId is not checked here; a failure is reported only
            // while this room is still the current one.
            if (room !== newRoom || roomGeneration != generation) {
                releaseOwnedMicrophones(newRoom)
                newRoom.release()
                return
            }
            NorvaTorCrashReporter.log(
                "voice",
                "LiveKit connect failed: ${error.javaClass.simpleName}: ${error.message ?: ""}"
            )
            if (room === newRoom) {
                room = null
            }
            // Bumping the generation makes this room's collectors ignore any events still in
            // flight.
            if (roomGeneration == generation) {
                roomGeneration += 1
            }
            roomEventsJob?.cancel()
            roomEventsJob = null
            localParticipantEventsJob?.cancel()
            localParticipantEventsJob = null
            // Tell the server we left the channel so it does not keep a dangling voice state.
            val connectionIdToFail = update.connectionId ?: serverConnectionId ?: currentState.connectionId
            if (!connectionIdToFail.isNullOrBlank()) {
                sendVoiceUpdate(
                    channelId = null,
                    guildId = update.guildId ?: currentState.guildId,
                    selfMuted = true,
                    selfDeafened = true,
                    selfVideo = false,
                    selfStreaming = false,
                    connectionId = connectionIdToFail
                )
            }
            serverConnectionId = null
            pendingJoin = null
            // The Failed state drops the room, participants and watched share, and uses fallback
            // text when the exception has no message.
            while (true) {
                val current = _session.value
                val next = current.copy(
                    connectionState = NorvaTorVoiceConnectionState.Failed,
                    connectionId = null,
                    rtcRoom = null,
                    viewerStreamKey = null,
                    participants = emptyList(),
                    errorMessage = error.message ?: "Live session failed to connect."
                )
                if (_session.compareAndSet(current, next)) break
            }
            // Local teardown happens after the failed state is published, so observers see Failed
            // before the room is disconnected.
            releaseOwnedMicrophones(newRoom)
            screenShareWatch.clear()
            newRoom.disconnect()
            newRoom.release()
        }
    }

    /**
     * Cancels the previous room's collectors, then starts two new ones; every local participant
     * event triggers a full refresh from the room, room events go to RoomEventCollector, and the
     * identity-plus-generation check discards events from a room that is no longer current.
     */
    private fun bindRoomEvents(activeRoom: Room, generation: Long) {
        roomEventsJob?.cancel()
        localParticipantEventsJob?.cancel()
        localParticipantEventsJob = scope.launch {
            activeRoom.localParticipant.events.collect {
                if (room === activeRoom && roomGeneration == generation) {
                    refreshSessionFromRoom(activeRoom)
                }
            }
        }
        roomEventsJob = scope.launch {
            collectRoomEvents(activeRoom, generation)
        }
    }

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

    /*
     * Runs the local side of a LiveKit voice session. It tears the room down, rebuilds the participant
     * list and session flags from the live room, reports the local voice state to the gateway and
     * restores a preferred camera. All UI-facing state lives in _session, which refreshSessionFromRoom
     * rewrites from room data plus the separately held local intent and moderator flags. Every
     * teardown bumps the room and screen-share generation counters, so delayed coroutines can spot a
     * replaced room and drop their work. Every state report funnels through sendVoiceUpdate, which
     * logs the values and then hands them to the gateway.
     */

    /**
     * Acts only when the stopped capture is still the current one. The session is refreshed before
     * the push, so the pushed snapshot already reflects the stopped share.
     */
    internal suspend fun handleExternalScreenShareStop(activeRoom: Room, captureGeneration: Long) {
        if (!isCurrentScreenShare(activeRoom, captureGeneration)) return
        screenShareGeneration += 1
        screenShareDemand.stop()
        _session.update { state ->
            state.copy(selfStreaming = false)
        }
        refreshSessionFromRoom(activeRoom)
        pushCurrentVoiceState()
    }

    /**
     * notifyServer sends a voice update with a null channel, and resetState wipes the session to
     * defaults. When preservePendingJoin is true, the pending join, pending server move, join
     * coordinator and watch state are kept.
     */
    internal fun disconnectInternal(
        notifyServer: Boolean,
        resetState: Boolean,
        preservePendingJoin: Boolean = false
    ) {
        if (!preservePendingJoin) {
            pendingServerMove = null
            serverMoveTimeoutJob?.cancel()
            serverMoveTimeoutJob = null
        }
        // Captured before any mutation so the update sent below still carries the old guild and
        // connection id.
        val previous = _session.value
        val activeRoom = room
        if (!preservePendingJoin) {
            screenShareWatch.clear()
            _session.update { state -> state.copy(viewerStreamKey = null) }
        }
        joinTimeoutJob?.cancel()
        joinTimeoutJob = null
        // Nulling room and bumping the generation first makes refreshSessionFromRoom and delayed
        // camera switches treat the old room as stale.
        room = null
        roomGeneration += 1
        screenShareGeneration += 1
        screenShareRestartRequired = false
        screenShareDemand.stop()
        // Uses the captured activeRoom, since room is already null here.
        audioDeviceListener?.let { activeRoom?.audioSwitchHandler?.unregisterAudioDeviceChangeListener(it) }
        audioDeviceListener = null
        _audioRoutes.value = emptyList()
        roomEventsJob?.cancel()
        roomEventsJob = null
        localParticipantEventsJob?.cancel()
        localParticipantEventsJob = null
        moderatorMuted = false
        moderatorDeafened = false
        _session.update { state ->
            state.copy(
                moderatorMuted = false,
                moderatorDeafened = false,
                screenShareRestartRequired = false
            )
        }

        if (!preservePendingJoin) {
            pendingJoin = null
            joinCoordinator.cancel()
        }

        // Sent only if a channel was joined, and either the join coordinator is not awaiting the
        // server or a connection id is known. For example, a join still awaiting the server with
        // no connection id sends nothing.
        if (notifyServer && previous.channelId != null &&
            (!joinCoordinator.awaitingServer || effectiveConnectionId(previous) != null)
        ) {
            sendVoiceUpdate(
                channelId = null,
                guildId = previous.guildId,
                selfMuted = true,
                selfDeafened = true,
                selfVideo = false,
                selfStreaming = false,
                connectionId = effectiveConnectionId(previous)
            )
            serverConnectionId = null
        }

        // Microphones are released and each local audio track stopped before the room is released.
        // Each stop is wrapped in runCatching so one failure doesn't skip the remaining tracks.
        activeRoom?.let { releaseOwnedMicrophones(it) }
        activeRoom?.localParticipant?.trackPublications?.values?.forEach { publication ->
            if (publication.kind == Track.Kind.AUDIO) {
                runCatching { publication.track?.stop() }
            }
        }
        activeRoom?.release()
        if (resetState) {
            activeAttemptId = 0L
            serverConnectionId = null
            localIntent = NorvaTorLocalVoiceIntent()
            _session.value = NorvaTorVoiceSessionState()
        }
    }

    /**
     * Ignores any room that is not the current one. Demand and subscriptions are reconciled before
     * building participants, because buildParticipant consults shouldSubscribe for screen tracks.
     */
    internal fun refreshSessionFromRoom(activeRoom: Room) {
        if (room !== activeRoom) return
        reconcileScreenShareDemand(activeRoom)
        reconcileRemoteSubscriptions(activeRoom)
        val local = buildParticipant(activeRoom.localParticipant)
        val remote = activeRoom.remoteParticipants.values.map(::buildParticipant)
        // Sort order is speaking, then camera, then screen share, then case-insensitive name. So a
        // silent "alice" with a camera precedes a silent "Bob" without one, and among equals
        // "alice" precedes "Bob".
        val participants = (listOf(local) + remote).sortedWith(
            compareByDescending<NorvaTorVoiceParticipant> { it.isSpeaking }
                .thenByDescending { it.isCameraEnabled }
                .thenByDescending { it.isScreenShareEnabled }
                .thenBy { it.displayName.lowercase() }
        )

        // MutableStateFlow.update may rerun this lambda on contention; the serverConnectionId side
        // effect writes the same value each time. If the local identity carries no connection id,
        // the previous effective id is kept.
        _session.update { prev ->
            val nextRoomConnectionId = extractConnectionId(local.identity)
                ?.also { if (it.isNotBlank()) serverConnectionId = it }
            prev.copy(
                rtcRoom = activeRoom,
                connectionId = nextRoomConnectionId ?: effectiveConnectionId(prev),
                connectionState = when (prev.connectionState) {
                    // An ongoing connect or reconnect is preserved; every other prior state becomes
                    // Connected once a refresh succeeds.
                    NorvaTorVoiceConnectionState.Reconnecting -> NorvaTorVoiceConnectionState.Reconnecting
                    NorvaTorVoiceConnectionState.ConnectingRtc -> NorvaTorVoiceConnectionState.ConnectingRtc
                    else -> NorvaTorVoiceConnectionState.Connected
                },
                participants = participants,
                selfMuted = !localIntent.microphoneEnabled,
                selfDeafened = localIntent.deafened,
                moderatorMuted = moderatorMuted,
                moderatorDeafened = moderatorDeafened,
                selfVideo = hasEnabledTrack(activeRoom.localParticipant, Track.Source.CAMERA),
                selfStreaming = localScreenCapture(activeRoom) != null,
                viewerStreamKey = screenShareWatch.viewerStreamKey,
                screenShareRestartRequired = screenShareRestartRequired
            )
        }
        // Audio levels are applied after the new participant list has been published.
        applyRemoteAudioLevels(activeRoom)
    }

    /**
     * Identity falls back to the sid. The profile comes from currentUser when the ids match,
     * otherwise from knownUsers.
     */
    private fun buildParticipant(participant: Participant): NorvaTorVoiceParticipant {
        val identity = participant.identity?.value ?: participant.sid.value
        val userId = extractUserId(identity)
        val user = when {
            userId != null && currentUser?.id == userId -> currentUser
            userId != null -> knownUsers[userId]
            else -> null
        }
        val liveName = participant.name?.takeIf { it.isNotBlank() }
        // Name precedence is the non-blank live name, then the profile name, then "You" for the
        // local participant, then "User <id>", then the raw identity.
        val displayName = liveName
            ?: user?.displayName
            ?: when {
                participant === room?.localParticipant -> currentUser?.displayName ?: "You"
                userId != null -> "User $userId"
                else -> identity
            }

        // A camera track is exposed only if it is enabled, unmuted and actually a VideoTrack.
        val cameraTrack = participant.getTrackPublication(Track.Source.CAMERA)
            ?.track
            ?.takeIf { hasEnabledTrack(participant, Track.Source.CAMERA) } as? VideoTrack

        // For the local participant, the screen track comes from the local capture rather than
        // from its publication.
        val localScreenTrack = room
            ?.takeIf { participant === it.localParticipant }
            ?.let { localScreenCapture(it) }
            ?.track
        val screenTrack = localScreenTrack
            ?: participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                ?.track
                ?.takeIf {
                    // A remote screen track is exposed only when it is enabled and shouldSubscribe
                    // approves it for the current room.
                    hasEnabledTrack(participant, Track.Source.SCREEN_SHARE) &&
                        (participant === room?.localParticipant || room?.let { activeRoom ->
                            shouldSubscribe(activeRoom, participant, Track.Source.SCREEN_SHARE)
                        } == true)
                } as? VideoTrack
        // True when the watch policy lists this user and connection as streaming in the current
        // guild and channel. This marks a remote participant as screen sharing even without an
        // enabled publication.
        val advertisedStream = screenShareWatch.advertised(
            _session.value.guildId,
            _session.value.channelId,
            userId,
            extractConnectionId(identity)
        )

        return NorvaTorVoiceParticipant(
            identity = identity,
            userId = userId,
            connectionId = extractConnectionId(identity),
            displayName = displayName,
            avatarUrl = user?.avatarUrl,
            isLocal = participant === room?.localParticipant,
            isSpeaking = participant.isSpeaking,
            isMuted = !hasEnabledTrack(participant, Track.Source.MICROPHONE),
            isCameraEnabled = hasEnabledTrack(participant, Track.Source.CAMERA),
            isScreenShareEnabled = if (participant === room?.localParticipant) {
                localScreenTrack != null
            } else {
                hasEnabledTrack(participant, Track.Source.SCREEN_SHARE) || advertisedStream
            },
            volume = participantVolumes[identity] ?: userId?.let { participantVolumes[it] } ?: 1f,
            cameraTrack = cameraTrack,
            screenTrack = screenTrack
        )
    }

    /**
     * Snapshot and generation are taken synchronously, and nothing is sent without a channel or
     * before the server has given a connection id: a join waiting for it sent its own update
     * (sendCoordinatedJoin), and one without an id would open a second connection. The
     * launched send is dropped if the room generation, channel, guild or effective connection id
     * changed meanwhile. Mute and deafen are read from localIntent at send time, not from the
     * snapshot.
     */
    internal fun pushCurrentVoiceState() {
        val snapshot = _session.value
        val submittedGeneration = roomGeneration
        if (snapshot.channelId == null || effectiveConnectionId(snapshot) == null) return
        scope.launch {
            if (
                roomGeneration == submittedGeneration &&
                _session.value.channelId == snapshot.channelId &&
                _session.value.guildId == snapshot.guildId &&
                effectiveConnectionId(_session.value) == effectiveConnectionId(snapshot)
            ) {
                sendVoiceUpdate(
                    channelId = snapshot.channelId,
                    guildId = snapshot.guildId,
                    selfMuted = !localIntent.microphoneEnabled,
                    selfDeafened = localIntent.deafened,
                    selfVideo = snapshot.selfVideo,
                    selfStreaming = snapshot.selfStreaming,
                    connectionId = effectiveConnectionId(snapshot)
                )
            }
        }
    }

    /**
     * Logs the values, then forwards them. The watched stream key is computed by the watch policy
     * for the same guild, channel and connection. disconnectInternal calls this with a null
     * channel.
     */
    private fun sendVoiceUpdate(
        channelId: String?,
        guildId: String?,
        selfMuted: Boolean,
        selfDeafened: Boolean,
        selfVideo: Boolean,
        selfStreaming: Boolean,
        connectionId: String?
    ) {
        NorvaTorCrashReporter.log(
            "voice",
            "sendVoiceUpdate guild=${guildId.orEmpty()} channel=${channelId.orEmpty()} " +
                "mute=$selfMuted deaf=$selfDeafened video=$selfVideo " +
                "stream=$selfStreaming connection=${connectionId.orEmpty()}"
        )
        gateway.sendVoiceStateUpdate(
            NorvaTorVoiceStateUpdateRequest(
                guildId = guildId,
                channelId = channelId,
                selfMute = selfMuted,
                selfDeaf = selfDeafened,
                selfVideo = selfVideo,
                selfStream = selfStreaming,
                connectionId = connectionId,
                viewerStreamKey = screenShareWatch.outgoingKey(guildId, channelId, connectionId)
            )
        )
    }

    internal fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED

    private fun hasMicPermission(): Boolean = hasPermission(Manifest.permission.RECORD_AUDIO)

    /**
     * False when the publication or its track is missing, when the track is disabled, or when the
     * publication is muted.
     */
    private fun hasEnabledTrack(participant: Participant, source: Track.Source): Boolean {
        val publication = participant.getTrackPublication(source) ?: return false
        return publication.track?.enabled == true && !publication.muted
    }

    /**
     * True only when the preference is anything other than FRONT.
     */
    internal fun shouldReapplyPreferredCameraPosition(): Boolean =
        preferredCameraPosition != CameraPosition.FRONT

    /**
     * Generation and position are captured at call time, so a preference change during the delay
     * does not alter this pending switch. After delayMs the switch happens only if the same room
     * is still current and its camera track is a LocalVideoTrack; otherwise nothing happens.
     */
    internal fun applyPreferredCameraPosition(activeRoom: Room, delayMs: Long) {
        val generation = roomGeneration
        val position = preferredCameraPosition
        scope.launch {
            delay(delayMs)
            // Skip if the room was replaced or torn down while waiting.
            if (roomGeneration != generation || room !== activeRoom) return@launch
            val cameraTrack = activeRoom.localParticipant
                .getTrackPublication(Track.Source.CAMERA)
                ?.track as? LocalVideoTrack ?: return@launch
            cameraTrack.switchCamera(position = position)
        }
    }
    /*
     * Holds the voice session state and the native screen captures of a voice call using LiveKit rooms
     * and tracks. Endpoints are rewritten into WebSocket URLs before use, and the screen-share
     * notification gives the user a way back into MainActivity and a broadcast action to stop sharing.
     * Each NativeScreenCapture wraps one screencast track in one room for one generation. It is
     * registered in ownedScreenCaptures and removes itself from that map when disposed.
     */

    // Falls back to a plain wss:// prefix when the endpoint cannot be parsed as a URI.
    private fun normalizeLiveKitEndpoint(endpoint: String): String {
        val trimmed = endpoint.trim()
        if (trimmed.isBlank()) return trimmed

        // Any URI parse exception yields null here and sends the input to the prefix-based
        // fallback below.
        val normalized = runCatching {
            val uri = URI(trimmed)
            val host = uri.host?.lowercase().orEmpty()
            val path = uri.rawPath.orEmpty().ifBlank { "/livekit" }
            val query = uri.rawQuery?.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
            val portSuffix =
                if (
                    uri.port > 0 &&
                    !(uri.scheme.equals("http", ignoreCase = true) && uri.port == 80) &&
                    !(uri.scheme.equals("https", ignoreCase = true) && uri.port == 443) &&
                    !(uri.scheme.equals("ws", ignoreCase = true) && uri.port == 80) &&
                    !(uri.scheme.equals("wss", ignoreCase = true) && uri.port == 443)
                ) {
                    ":${uri.port}"
                } else {
                    ""
                }

            if (host.isNotBlank()) {
                when {
                    // These listed hosts are always forced to wss, whatever scheme was given.
                    host == "voice.example" || host == "www.voice.example" || host == "canary.voice.example" ->
                        "wss://$host$portSuffix$path$query"

                    uri.scheme.equals("http", ignoreCase = true) -> "ws://$host$portSuffix$path$query"
                    uri.scheme.equals("https", ignoreCase = true) -> "wss://$host$portSuffix$path$query"
                    // A parsed URI with a host but no scheme is assumed to be secure.
                    uri.scheme.isNullOrBlank() -> "wss://$host$portSuffix$path$query"
                    else -> trimmed
                }
            } else {
                // Without a parsed host, such as for an opaque URI, the trimmed text is kept
                // unchanged.
                trimmed
            }
        }.getOrNull()

        if (normalized != null) return normalized

        return when {
            trimmed.startsWith("ws://", ignoreCase = true) ->
                "wss://" + trimmed.removePrefix("ws://").removePrefix("WS://")

            trimmed.startsWith("http://", ignoreCase = true) ->
                "wss://" + trimmed.removePrefix("http://").removePrefix("HTTP://")

            trimmed.startsWith("https://", ignoreCase = true) ->
                "wss://" + trimmed.removePrefix("https://").removePrefix("HTTPS://")

            else -> "wss://$trimmed"
        }
    }

    private fun buildScreenShareNotification(channelName: String?): Notification {
        // The channel must exist before a notification is posted to it on Android 8 and later.
        // Recreating an existing channel id is harmless.
        ensureNotificationChannel()
        val openIntent = Intent(application, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Distinct request codes keep the open and stop PendingIntents from replacing each other
        // under FLAG_UPDATE_CURRENT.
        val openPendingIntent = PendingIntent.getActivity(
            application,
            4201,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The receiver is expected to match this action string to end the share.
        val stopIntent = Intent(application, DiscoruServiceActionReceiver::class.java).apply {
            action = "ru.norvator.app.action.STOP_SHARING"
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            application,
            4202,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing, so the user cannot swipe it away while the share is live.
        return NotificationCompat.Builder(application, SCREEN_SHARE_CHANNEL_ID)
            .setSmallIcon(ru.norvator.app.R.drawable.ic_norvator_notification)
            .setOngoing(true)
            .setContentTitle("Screen share is live")
            .setContentText(channelName ?: "Vexa voice session")
            .setContentIntent(openPendingIntent)
            .addAction(0, "Stop sharing", stopPendingIntent)
            .build()
    }

    private fun ensureNotificationChannel() {
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            SCREEN_SHARE_CHANNEL_ID,
            "Демонстрация экрана Vexa",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Уведомления об активной демонстрации экрана Vexa"
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Prefers the id from the given state and falls back to serverConnectionId.
     */
    private fun effectiveConnectionId(state: NorvaTorVoiceSessionState = _session.value): String? =
        state.connectionId ?: serverConnectionId

    companion object {
        private const val SCREEN_SHARE_CHANNEL_ID = "norvator-screen-share"
        private const val SCREEN_SHARE_NOTIFICATION_ID = 3401
        /**
         * Matches "user_" followed by digits, with an optional "_"-separated suffix. For example,
         * "user_42_phone" yields groups "42" and "phone".
         */
        private val identityRegex = Regex("^user_(\\d+)(?:_(.+))?$")

        /**
         * Returns null for identities that do not match fully and for blank groups.
         */
        private fun extractUserId(identity: String): String? =
            identityRegex.matchEntire(identity)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }

        fun extractConnectionId(identity: String): String? =
            identityRegex.matchEntire(identity)?.groupValues?.getOrNull(2)?.takeIf { it.isNotBlank() }
    }

    /**
     * Life cycle: prepared marks it ready, preparationFinished releases awaitPreparation, publish
     * and unpublish toggle the room publication, and stopCapture and dispose end it. The disposed
     * and stopped flags only ever go from false to true.
     */
    internal inner class NativeScreenCapture(
        val activeRoom: Room,
        val track: LocalScreencastVideoTrack,
        val generation: Long,
    ) : NorvaTorScreenShareDemand.Capture {
        override var ready = false
            private set
        private var disposed = false
        private var stopped = false
        /**
         * Completes once, so later awaitPreparation calls return at once.
         */
        private val preparation = CompletableDeferred<Unit>()
        private val publicationLifetime = NorvaTorScreenSharePublicationLifetime()

        /**
         * Live only while prepared, not stopped or disposed, and the track is enabled.
         */
        override val live: Boolean
            get() = ready && !stopped && !disposed && track.enabled

        /**
         * Published only when the room's screen-share publication holds this very track. Reading
         * this property also retains that publication.
         */
        override val published: Boolean
            get() = (activeRoom.localParticipant
                .getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.takeIf { it.track === track }
                ?.also { activePublication ->
                    rememberPublication(activePublication)
                } != null

        fun prepared() {
            ready = true
        }

        fun preparationFinished() {
            preparation.complete(Unit)
        }

        override suspend fun awaitPreparation() {
            preparation.await()
        }

        /** Only publications of this capture's own track are retained. */
        fun rememberPublication(value: LocalTrackPublication) {
            // Reference equality, so a publication of another capture's track is ignored.
            if (value.track !== track) return
            publicationLifetime.retain { value.muted = true }
        }

        override suspend fun publish(): Boolean {
            // A stale generation, a capture that is not live, a lack of permission or a room that
            // is not connected all return false before anything is published.
            if (!isCurrentScreenShare(activeRoom, generation) || !live) return false
            if (!sourcePermitted(activeRoom, Track.Source.SCREEN_SHARE)) return false
            if (activeRoom.state != Room.State.CONNECTED) return false
            val published = activeRoom.localParticipant.publishVideoTrack(track)
            (activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.let(::rememberPublication)
            return published
        }

        override fun unpublishPreservingCapture() {
            if (disposed) return
            (activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.let(::rememberPublication)
            // stopOnUnpublish = false keeps the capture running so it can be published again.
            activeRoom.localParticipant.unpublishTrack(track, stopOnUnpublish = false)
        }

        override fun stopCapture() {
            // The flags are set first so live turns false before the publication is stopped.
            stopped = true
            track.enabled = false
            (activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.let(::rememberPublication)
            publicationLifetime.stop()
            // The track is stopped only if preparation had succeeded.
            if (ready) track.stop()
        }

        override fun dispose() {
            // Guard so repeated dispose calls stop and dispose the track only once.
            if (disposed) return
            disposed = true
            ownedScreenCaptures.remove(track)
            // Stop failures are swallowed so that dispose still runs.
            runCatching { track.stop() }
            track.dispose()
        }
    }

}
