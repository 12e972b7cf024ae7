/*
 * Turns gateway voice events for the signed-in user into LiveKit connections and session state.
 * Voice server updates decide whether to connect and under which attempt id. Voice state updates
 * track every connection's state and handle the user's own echo: server moves, disconnects and
 * moderator mute or deaf. Both handlers share the attempt counters, the pending join, the pending
 * server move and the session flow. They consult the join coordinator first, so replies for
 * retired or superseded attempts are dropped. Connection work runs on a supervised
 * Default-dispatcher scope.
 */
package ru.norvator.app.core

import io.livekit.android.room.Room
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.runtime.NorvaTorCrashReporter

class NorvaTorVoiceManager : Closeable {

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
                localChannelId = current.channelId,
                localGuildId = current.guildId,
                pendingChannelId = pendingJoin?.channelId,
                localConnectionId = effectiveConnectionId(current),
                remoteChannelId = voiceState.channelId,
                remoteGuildId = voiceState.guildId,
                remoteConnectionId = voiceState.connectionId,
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
                    error = null,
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
    /**
     * The attempt id used when no join is pending. nextAttemptId only grows, so each new attempt
     * gets a larger number.
     */
    private var activeAttemptId: Long = 0L
    private var nextAttemptId: Long = 0L
    private var roomGeneration: Long = 0L
    private var room: Room? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val joinCoordinator = NorvaTorVoiceJoinCoordinator()
    private val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    private val screenShareWatch = NorvaTorScreenShareWatchPolicy()

    private var currentUser: NorvaTorUser? = null
    private var serverConnectionId: String? = null
    private var pendingJoin: PendingJoinRequest? = null
    private var localIntent: NorvaTorLocalVoiceIntent = NorvaTorLocalVoiceIntent()
    private var moderatorMuted = false
    private var moderatorDeafened = false
    /**
     * The latest voice state per connection id, rebuilt from a copy on each update.
     */
    private var gatewayVoiceStates: Map<String, NorvaTorVoiceState> = emptyMap()
    /**
     * Compared by identity in the timeout coroutine to tell this move from a newer one.
     */
    private var pendingServerMove: PendingServerMove? = null
    private var serverMoveTimeoutJob: Job? = null
}

/**
 * A join whose server reply is still awaited. A pending join's attemptId and target take
 * precedence over the session's when matching server updates.
 */
private data class PendingJoinRequest(
    val attemptId: Long,
    val guildId: String?,
    val channelId: String?,
    val startMuted: Boolean,
)

/**
 * The destination of a server-initiated move. Its channel supplies the session title and the
 * target for the fallback rejoin.
 */
private data class PendingServerMove(
    val guildId: String?,
    val channelId: String,
    val channel: NorvaTorChannel,
)
