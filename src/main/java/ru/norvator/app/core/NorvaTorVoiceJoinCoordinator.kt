/*
 * Serializes voice channel join requests so that only one attempt awaits the server at a time.
 * request records the latest wanted join and returns it for sending only when nothing is in flight
 * and no fresh session is awaited. acknowledge matches a server reply to the in-flight attempt. It
 * activates that attempt if it is still the desired one. Otherwise it retires the reply's
 * connection and hands back the newer desired join as the next one to send. awaitFreshSession
 * drops all state until onReady reports a socket of at least the given generation.
 */
package ru.norvator.app.core

class NorvaTorVoiceJoinCoordinator {
    data class Request(
        val guildId: String?,
        val channelId: String,
        val attemptId: Long,
    )

    data class Acknowledgement(
        val activate: Boolean,
        val next: Request?,
    )

    private var desired: Request? = null
    private var inFlight: Request? = null
    private var awaitingFreshSession = false
    private var minimumSocketGeneration = 0L
    private val acknowledgedConnections = mutableSetOf<String>()
    private val retiredConnections = mutableSetOf<String>()

    val awaitingServer: Boolean
        get() = inFlight != null

    val waitingForFreshSession: Boolean
        get() = awaitingFreshSession

    /**
     * Rejects every socket while a fresh session is awaited, and afterwards any socket older than
     * the generation given to awaitFreshSession.
     */
    fun acceptsSocket(generation: Long): Boolean =
        !awaitingFreshSession && generation >= minimumSocketGeneration

    fun awaitFreshSession(socketGeneration: Long) {
        minimumSocketGeneration = socketGeneration
        awaitingFreshSession = true
        acknowledgedConnections.clear()
        retiredConnections.clear()
        inFlight = null
        desired = null
    }

    fun onReady(socketGeneration: Long): Request? {
        if (!awaitingFreshSession || socketGeneration < minimumSocketGeneration) return null
        awaitingFreshSession = false
        // A join requested during the wait is released now, or null is returned if there was none.
        inFlight = desired
        return inFlight
    }

    fun request(value: Request): Request? {
        desired = value
        if (inFlight != null || awaitingFreshSession) return null
        inFlight = value
        return value
    }

    fun cancel() {
        desired = null
    }

    fun isRetired(connectionId: String?): Boolean =
        connectionId != null && connectionId in retiredConnections

    fun acknowledge(
        guildId: String?,
        channelId: String?,
        connectionId: String?,
    ): Acknowledgement? {
        val attempt = inFlight ?: return null
        if (connectionId.isNullOrBlank() || connectionId in acknowledgedConnections) return null
        if (guildId != null && attempt.guildId != null && guildId != attempt.guildId) return null
        if (channelId != null && channelId != attempt.channelId) return null
        acknowledgedConnections += connectionId
        // Example: attempt 1 is in flight, then the user requests attempt 2. The reply for attempt
        // 1 gets a retired connection, and attempt 2 becomes next.
        val current = desired?.attemptId == attempt.attemptId
        if (!current) retiredConnections += connectionId
        val next = desired.takeIf { !current && it != null }
        inFlight = next
        return Acknowledgement(activate = current, next = next)
    }
}
