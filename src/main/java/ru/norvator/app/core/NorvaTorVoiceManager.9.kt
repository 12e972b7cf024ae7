/*
 * Runs the local side of a LiveKit voice session. It tears the room down, rebuilds the participant
 * list and session flags from the live room, reports the local voice state to the gateway and
 * restores a preferred camera. All UI-facing state lives in _session, which refreshSessionFromRoom
 * rewrites from room data plus the separately held local intent and moderator flags. Every
 * teardown bumps the room and screen-share generation counters, so delayed coroutines can spot a
 * replaced room and drop their work. Every state report funnels through sendVoiceUpdate, which
 * logs the values and then hands them to the gateway.
 */
package ru.norvator.app.core

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.runtime.NorvaTorCrashReporter

// This file shows part 9 of 10 of the NorvaTorVoiceManager class. This part handles voice session
// teardown, the session refresh from the room, participant building, pushing the voice state to
// the server, and camera position handling. It uses these members declared in other parts:
//   private fun shouldSubscribe(activeRoom: Room, participant: Participant, source: Track.Source): Boolean
//   private fun reconcileRemoteSubscriptions(activeRoom: Room)
//   private fun releaseOwnedMicrophones(activeRoom: Room)
//   private fun applyRemoteAudioLevels(activeRoom: Room)
//   private fun isCurrentScreenShare(activeRoom: Room, generation: Long): Boolean
//   private fun localScreenCapture(activeRoom: Room): NativeScreenCapture?
//   private fun reconcileScreenShareDemand(activeRoom: Room)
//   private fun effectiveConnectionId(state: NorvaTorVoiceSessionState): String?
//   companion object Companion
//   inner class NativeScreenCapture : NorvaTorScreenShareDemand.Capture
class NorvaTorVoiceManager(
    private val application: Application,
    private val gateway: NorvaTorGateway,
    private val scope: CoroutineScope
) : Closeable {
    private var activeAttemptId: Long = 0L
    /**
     * Kept so the same listener instance can be unregistered from the room's audio switch handler
     * during teardown.
     */
    private var audioDeviceListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var currentUser: NorvaTorUser? = null
    private var joinTimeoutJob: Job? = null
    private var localParticipantEventsJob: Job? = null
    private var moderatorDeafened = false
    private var moderatorMuted = false
    private var pendingJoin: PendingJoinRequest? = null
    private var pendingServerMove: PendingServerMove? = null
    private var room: Room? = null
    private var roomEventsJob: Job? = null
    /**
     * Incremented on every disconnectInternal. Coroutines capture it and compare later: a push
     * launched at generation 3 is skipped if a teardown has moved the counter to 4 before it runs.
     */
    private var roomGeneration: Long = 0L
    /**
     * Bumped on teardown and on an external stop, so a stop callback carrying an older capture
     * generation fails isCurrentScreenShare and is ignored.
     */
    private var screenShareGeneration: Long = 0L
    private var screenShareRestartRequired = false
    /**
     * Overwritten whenever the local identity yields a non-blank connection id, and cleared after
     * a leave update is sent or on a full reset.
     */
    private var serverConnectionId: String? = null
    private var serverMoveTimeoutJob: Job? = null
    private val screenShareDemand = NorvaTorScreenShareDemand()
    private val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    private val _audioRoutes = MutableStateFlow<List<NorvaTorAudioRoute>>(emptyList())
    /**
     * Keyed by participant identity or by user id; buildParticipant prefers the identity entry.
     */
    private val participantVolumes = mutableMapOf<String, Float>()
    private var knownUsers: Map<String, NorvaTorUser> = emptyMap()
    private val joinCoordinator = NorvaTorVoiceJoinCoordinator()
    /**
     * What the user asked for. Published isMuted/isDeafened and the self-mute/deaf flags sent to
     * the gateway come from here, not from the room's track state.
     */
    private var localIntent = NorvaTorLocalVoiceIntent()
    private var preferredCameraPosition: CameraPosition = CameraPosition.FRONT
    private val screenShareWatch = NorvaTorScreenShareWatchPolicy()

    /**
     * Acts only when the stopped capture is still the current one. The session is refreshed before
     * the push, so the pushed snapshot already reflects the stopped share.
     */
    private suspend fun handleExternalScreenShareStop(activeRoom: Room, captureGeneration: Long) {
        if (!isCurrentScreenShare(activeRoom, captureGeneration)) return
        screenShareGeneration += 1
        screenShareDemand.stop()
        _session.update { state ->
            state.copy(isScreenSharing = false)
        }
        refreshSessionFromRoom(activeRoom)
        pushCurrentVoiceState()
    }

    /**
     * notifyServer sends a voice update with a null channel, and resetState wipes the session to
     * defaults. When preservePendingJoin is true, the pending join, pending server move, join
     * coordinator and watch state are kept.
     */
    private fun disconnectInternal(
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
            _session.update { state -> state.copy(watchedStreamKey = null) }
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
                isModeratorMuted = false,
                isModeratorDeafened = false,
                needsReconnect = false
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
    private fun refreshSessionFromRoom(activeRoom: Room) {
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
                .thenByDescending { it.hasVideo }
                .thenByDescending { it.isScreenSharing }
                .thenBy { it.name.lowercase() }
        )

        // MutableStateFlow.update may rerun this lambda on contention; the serverConnectionId side
        // effect writes the same value each time. If the local identity carries no connection id,
        // the previous effective id is kept.
        _session.update { prev ->
            val nextRoomConnectionId = Companion.extractConnectionId(local.identity)
                ?.also { if (it.isNotBlank()) serverConnectionId = it }
            prev.copy(
                room = activeRoom,
                connectionId = nextRoomConnectionId ?: effectiveConnectionId(prev),
                connectionState = when (prev.connectionState) {
                    // An ongoing reconnect is preserved; every other prior state becomes Connected
                    // once a refresh succeeds.
                    NorvaTorVoiceConnectionState.Reconnecting -> NorvaTorVoiceConnectionState.Reconnecting
                    else -> NorvaTorVoiceConnectionState.Connected
                },
                participants = participants,
                isMuted = !localIntent.microphoneEnabled,
                isDeafened = localIntent.deafened,
                isModeratorMuted = moderatorMuted,
                isModeratorDeafened = moderatorDeafened,
                isLocalCameraEnabled = hasEnabledTrack(activeRoom.localParticipant, Track.Source.CAMERA),
                isScreenSharing = localScreenCapture(activeRoom) != null,
                watchedStreamKey = screenShareWatch.viewerStreamKey,
                needsReconnect = screenShareRestartRequired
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
        val userId = Companion.extractUserId(identity)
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
            Companion.extractConnectionId(identity)
        )

        return NorvaTorVoiceParticipant(
            identity = identity,
            userId = userId,
            connectionId = Companion.extractConnectionId(identity),
            name = displayName,
            avatarUrl = user?.avatarUrl,
            isLocal = participant === room?.localParticipant,
            isSpeaking = participant.isSpeaking,
            isMuted = !hasEnabledTrack(participant, Track.Source.MICROPHONE),
            hasVideo = hasEnabledTrack(participant, Track.Source.CAMERA),
            isScreenSharing = if (participant === room?.localParticipant) {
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
     * Snapshot and generation are taken synchronously, and nothing is sent without a channel. The
     * launched send is dropped if the room generation, channel, guild or effective connection id
     * changed meanwhile. Mute and deafen are read from localIntent at send time, not from the
     * snapshot.
     */
    private fun pushCurrentVoiceState() {
        val snapshot = _session.value
        val submittedGeneration = roomGeneration
        if (snapshot.channelId == null) return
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
                watchedStreamKey = screenShareWatch.outgoingKey(guildId, channelId, connectionId)
            )
        )
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED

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
    private fun shouldReapplyPreferredCameraPosition(): Boolean =
        preferredCameraPosition != CameraPosition.FRONT

    /**
     * Generation and position are captured at call time, so a preference change during the delay
     * does not alter this pending switch. After delayMs the switch happens only if the same room
     * is still current and its camera track is a LocalVideoTrack; otherwise nothing happens.
     */
    private fun applyPreferredCameraPosition(activeRoom: Room, delayMs: Long) {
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
}
