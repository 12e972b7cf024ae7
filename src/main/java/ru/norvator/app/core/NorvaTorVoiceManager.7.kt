/*
 * Runs one voice session on a LiveKit room and mirrors its state into a MutableStateFlow that
 * other code observes. connectToLiveKit takes a server update, tears down any previous room while
 * keeping the pending join, creates a room, binds event collectors tagged with a generation
 * number, then connects and writes success or failure back to the session flow. The room
 * reference, roomGeneration and activeAttemptId together let late event callbacks and slow
 * connects detect they were superseded and drop their work. close tears the session down and
 * cancels the shared scope last, so no collector can be launched afterwards.
 */
package ru.norvator.app.core

import android.app.Application

import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.norvator.app.background.DiscoruBackgroundService
import ru.norvator.app.runtime.DiscoruRuntime
import ru.norvator.app.runtime.NorvaTorCrashReporter

class NorvaTorVoiceManager(
    internal val application: Application
) : Closeable {
    /**
     * An attemptId of 0 passed to connectToLiveKit skips the entry check against this value.
     */
    internal var activeAttemptId = 0L
    private var localParticipantEventsJob: Job? = null
    private var pendingJoin: PendingJoinRequest? = null
    internal var room: Room? = null
    private var roomEventsJob: Job? = null
    /**
     * Raised for every new room and again when a connect fails, so collectors bound with an older
     * value stop refreshing the session.
     */
    internal var roomGeneration = 0L
    private var serverConnectionId: String? = null
    /**
     * SupervisorJob keeps one failing collector from cancelling the others launched here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    /**
     * Loaded once at construction; each new room reads its capture options from the current value.
     */
    private val _preferences = MutableStateFlow(NorvaTorVoicePreferencesStore.load(application))
    internal val screenShareWatch = NorvaTorScreenShareWatchPolicy()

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
                room = newRoom,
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
                    room = null,
                    watchedScreenShare = null,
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
     * Cancels the previous room's collectors, then starts two new ones; every event triggers a
     * full refresh from the room instead of per-event handling, and the identity-plus-generation
     * check discards events from a room that is no longer current.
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
            activeRoom.events.collect {
                if (room === activeRoom && roomGeneration == generation) {
                    refreshSessionFromRoom(activeRoom)
                }
            }
        }
    }

}
