/*
 * Runs a voice session over a LiveKit Room: it decides which remote tracks to subscribe to,
 * switches the audio output route, and publishes, silences or releases the local microphone.
 * Session state lives in MutableStateFlow fields, and the active connection is held in room. Most
 * methods compare a passed room against it by identity (`===`) and stop when they differ, so work
 * for a room that is no longer current does nothing. Microphone tracks created here are recorded
 * with their room so they can be unpublished and disposed. Coroutines run on a SupervisorJob
 * scope, on Main by default.
 */
package ru.norvator.app.core

import android.Manifest
import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track

import java.io.Closeable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NorvaTorVoiceManager(
    context: Context,
    private val microphonePublisher: suspend (Room, LocalAudioTrack) -> Boolean,
    schedulerDispatcher: CoroutineDispatcher = Dispatchers.Main
) : Closeable {
    private val appContext = context.applicationContext
    /**
     * Moderator flags combine with localIntent: either deafen flag turns off remote subscriptions,
     * and either moderator flag blocks the microphone.
     */
    private var moderatorDeafened = false
    private var moderatorMuted = false
    private var room: Room? = null
    private val scope = CoroutineScope(schedulerDispatcher + SupervisorJob())
    private val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    private val _preferences = MutableStateFlow(NorvaTorVoicePreferences.Default)
    /**
     * Maps each microphone track created here to the room it was created for; an entry means this
     * class still has to stop and dispose that track.
     */
    private val ownedMicrophoneTracks = mutableMapOf<Track, Room>()
    private var localIntent = NorvaTorLocalVoiceIntent()
    private val screenShareWatch = NorvaTorScreenShareWatchPolicy()

    private fun streamAdvertisement(state: NorvaTorVoiceState) = NorvaTorScreenShareWatchPolicy.Advertisement(
        guildId = state.guildId,
        channelId = state.channelId,
        userId = state.userId,
        connectionId = state.connectionId,
        selfStream = state.selfStream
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
            stream = streamAdvertisement(voiceState),
            activeGuildId = current.guildId,
            activeChannelId = current.channelId,
            localConnectionId = effectiveConnectionId(current)
        )
        if (!selected) return false
        _session.update { state ->
            state.copy(watchedStreamKey = screenShareWatch.viewerStreamKey)
        }
        room?.let(::refreshSessionFromRoom)
        pushCurrentVoiceState()
        return true
    }

    fun stopWatchingScreenShare() {
        screenShareWatch.clear()
        _session.update { state ->
            state.copy(watchedStreamKey = null)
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
        val identity = participant.identity ?: return false
        return screenShareWatch.shouldSubscribe(
            source = when (source) {
                Track.Source.MICROPHONE -> NorvaTorScreenShareWatchPolicy.Source.Microphone
                Track.Source.CAMERA -> NorvaTorScreenShareWatchPolicy.Source.Camera
                Track.Source.SCREEN_SHARE -> NorvaTorScreenShareWatchPolicy.Source.ScreenVideo
                // Any source not listed here maps to Unknown and is left to the policy.
                Track.Source.SCREEN_SHARE_AUDIO -> NorvaTorScreenShareWatchPolicy.Source.ScreenAudio
                else -> NorvaTorScreenShareWatchPolicy.Source.Unknown
            },
            activeGuildId = current.guildId,
            activeChannelId = current.channelId,
            participantUserId = extractUserId(identity),
            participantConnectionId = extractConnectionId(identity),
            localConnectionId = effectiveConnectionId(current),
            canSubscribe = room.localParticipant.permissions?.canSubscribe == true,
            locallyDeafened = localIntent.deafened || moderatorDeafened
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
            publication.setMuted(false)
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
            runCatching { publication.setMuted(true) }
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

}
