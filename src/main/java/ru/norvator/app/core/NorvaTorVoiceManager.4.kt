/*
 * Runs one voice session at a time: it joins and leaves channels and switches the microphone,
 * deafen and camera on the current LiveKit room. All work runs on a main-thread scope whose
 * SupervisorJob stops one failed launch from cancelling the others. Session state is published
 * through a MutableStateFlow that the toggles change by copy. A join first tears down the previous
 * session, takes a fresh attempt id, stores a pending request and passes it to the join
 * coordinator, which may release it at once or later through onGatewayReady. Camera changes are
 * serialised on a mutex and check the room identity before and after the suspending call.
 */
package ru.norvator.app.core

import android.Manifest
import io.livekit.android.room.Room
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n

class NorvaTorVoiceManager : Closeable {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    /**
     * Serialises camera toggles, so two quick taps cannot interleave their setCameraEnabled calls.
     */
    private val mediaMutex = Mutex()
    internal var room: Room? = null
    private var currentUser: NorvaTorUser? = null
    internal val joinCoordinator = NorvaTorVoiceJoinCoordinator()
    private var pendingJoin: PendingJoinRequest? = null
    private var pendingServerMove: PendingServerMove? = null
    private var localIntent = NorvaTorLocalVoiceIntent()
    private var moderatorDeafened = false
    internal var roomGeneration = 0L
    private var serverConnectionId: String? = null
    internal var activeAttemptId = 0L
    /**
     * Only ever grows, so each join gets a new id: the first join gets 1 and the next gets 2. Any
     * request still carrying id 1 is then ignored.
     */
    private var nextAttemptId = 0L
    private var joinTimeoutJob: Job? = null
    private var serverMoveTimeoutJob: Job? = null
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
                muted = startMuted,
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
                runJoinTimeout(attemptId)
            }
        }
    }

    fun onGatewayReady(socketGeneration: Long) {
        joinCoordinator.onReady(socketGeneration)?.let { request ->
            sendCoordinatedJoin(request)
        }
    }

    fun acceptsGatewaySocket(socketGeneration: Long): Boolean = joinCoordinator.acceptsSocket(socketGeneration)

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
        _session.update { it.copy(muted = !localIntent.microphoneEnabled, lastError = null) }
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
                muted = !localIntent.microphoneEnabled,
                deafened = localIntent.deafened,
                lastError = null,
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
                        it.copy(cameraEnabled = false, lastError = "Camera permission is required for video.")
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
                    _session.update { it.copy(cameraEnabled = enabled, lastError = null) }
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
                    _session.update { it.copy(cameraEnabled = false, lastError = error.message ?: "Camera is unavailable.") }
                }
            }
        }
    }

}
