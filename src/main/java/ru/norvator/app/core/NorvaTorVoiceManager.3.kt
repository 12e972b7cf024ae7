/*
 * Keeps a connected room's local microphone, speaker mute and list of audio output routes in step
 * with the user's intent, the moderator flags and platform permissions, and sets each remote audio
 * track's playback volume. Coroutines run on the main dispatcher, and a mutex lets only one
 * microphone reconciliation run at a time. Each piece of async work captures the room and a
 * generation number, and checks both against the current fields before acting, so work left over
 * from a replaced or reconnected room is dropped. Route lists also carry a revision number, so
 * only the newest list is published.
 */
package ru.norvator.app.core

import android.Manifest
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n

// Manages voice sessions: keeps the local microphone and the audio output routes in step
// with the connected room, and applies per-participant playback volumes. Members used here
// and declared in the other parts of this class:
//   private fun shouldSubscribe(activeRoom: Room, participant: Participant, source: Track.Source): Boolean
//   private suspend fun publishMicrophone(activeRoom: Room): Boolean
//   private fun sourcePermitted(activeRoom: Room, source: Track.Source): Boolean
//   internal fun refreshSessionFromRoom(activeRoom: Room)
//   internal fun hasPermission(permission: String): Boolean
//   private fun Participant.hasEnabledTrack(source: Track.Source): Boolean
//   companion object { fun extractUserId(identity: String?): String? }
class NorvaTorVoiceManager : Closeable {

    internal var room: Room? = null
    /**
     * Compared together with the room reference, so the same Room object with a different
     * generation still counts as stale.
     */
    internal var roomGeneration: Long = 0L
    private var currentUser: NorvaTorUser? = null
    private lateinit var knownUsers: Map<String, NorvaTorUser>
    private lateinit var localIntent: NorvaTorLocalVoiceIntent
    private var moderatorMuted = false
    private var moderatorDeafened = false

    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * and SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    private val _preferences = MutableStateFlow(NorvaTorVoicePreferences())
    private val _audioRoutes = MutableStateFlow<List<NorvaTorAudioRoute>>(emptyList())
    /**
     * Keys may be a full participant identity or an extracted user id, and applyRemoteAudioLevels
     * looks them up in that order.
     */
    private val participantVolumes = mutableMapOf<String, Float>()
    private val mediaMutex = Mutex()
    /**
     * Incremented for every route list built, so a queued publish can tell whether a newer list
     * was built after it.
     */
    private val audioRouteRevision = AtomicLong()
    private var audioDeviceListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null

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
                    publishAllowed = sourcePermitted(activeRoom, Track.Source.MICROPHONE)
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
                        if (!activeRoom.localParticipant.hasEnabledTrack(Track.Source.MICROPHONE)) {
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
                        publishAllowed = sourcePermitted(activeRoom, Track.Source.MICROPHONE)
                    ) && hasPermission(Manifest.permission.RECORD_AUDIO)
                    // An error is shown only for a real failure while the microphone is still
                    // wanted and allowed and the intent object is the one this run acted on.
                    if (result.isFailure && result.exceptionOrNull() !is CancellationException && microphoneStillPermitted && localIntent === wantedMicrophone) {
                        _session.update {
                            it.copy(error = l10n("Не удалось восстановить микрофон."))
                        }
                    } else if (microphoneMayEnable) {
                        _session.update {
                            it.copy(error = null)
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
                title = device.name,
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
            participant.hasEnabledTrack(Track.Source.MICROPHONE) && participant.isSpeaking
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

    /**
     * Until this is first called, knownUsers is an uninitialized lateinit, and reading it throws.
     */
    fun setKnownUsers(users: Map<String, NorvaTorUser>) {
        knownUsers = users
        val room = this.room
        if (room != null) {
            refreshSessionFromRoom(room)
        }
    }
}
