/*
 * Holds at most one voice state request, and a newer submit replaces an unsent one. The request is
 * sent only when the current socket is authenticated and, for a move into a guild channel, that
 * guild is available. Socket lifecycle callbacks open and close that gate, and each callback is
 * ignored for a stale generation.
 */
package ru.norvator.app.core

internal class NorvaTorGatewayVoiceQueue(
    private val isCurrentSocket: (Long) -> Boolean = { true },
    private val send: (NorvaTorVoiceStateUpdateRequest) -> Boolean,
) {
    private var authenticated = false
    private var socketGeneration = -1L
    private var sessionId: String? = null
    private val availableGuilds = mutableSetOf<String>()
    private var pending: NorvaTorVoiceStateUpdateRequest? = null

    @Synchronized
    fun submit(request: NorvaTorVoiceStateUpdateRequest) {
        pending = request
        flush()
    }

    @Synchronized
    fun onSocketOpened(generation: Long) {
        // Generations only move forward, so an older or repeated open is ignored; a new socket
        // starts unauthenticated until READY or RESUMED.
        if (generation <= socketGeneration) return
        socketGeneration = generation
        authenticated = false
    }

    @Synchronized
    fun onReady(generation: Long, session: String?, guilds: Set<String>) {
        if (generation != socketGeneration || !isCurrentSocket(generation)) return
        sessionId = session?.takeIf(String::isNotBlank)
        // A blank or missing session id leaves the queue unauthenticated, so nothing is sent and
        // the guild set stays empty.
        authenticated = sessionId != null
        availableGuilds.clear()
        if (authenticated) availableGuilds += guilds
        flush()
    }

    @Synchronized
    fun onResumed(generation: Long, session: String?) {
        if (generation != socketGeneration || !isCurrentSocket(generation)) return
        // RESUMED counts only for the session seen in READY; after clear() no session is known, so
        // RESUMED alone never authenticates.
        if (sessionId == null || session != sessionId) return
        authenticated = true
        flush()
    }

    @Synchronized
    fun onGuildAvailability(
        generation: Long,
        guildId: String,
        available: Boolean,
    ) {
        if (generation != socketGeneration || !isCurrentSocket(generation)) return
        // Guild events before authentication are dropped; the next READY rebuilds the whole set
        // anyway.
        if (!authenticated) return
        if (available) {
            availableGuilds += guildId
        } else {
            availableGuilds -= guildId
        }
        flush()
    }

    @Synchronized
    fun onDisconnected(generation: Long) {
        if (generation != socketGeneration || !isCurrentSocket(generation)) return
        authenticated = false
    }

    @Synchronized
    fun clear() {
        authenticated = false
        // With -1, the next onSocketOpened for any non-negative generation is accepted.
        socketGeneration = -1L
        sessionId = null
        availableGuilds.clear()
        pending = null
    }

    private fun flush() {
        val request = pending ?: return
        val guildId = request.guildId
        // A move into a guild channel waits until that guild is reported available.
        val isGuildMove = guildId != null && request.channelId != null
        // Example: guild "7" with channel "9" waits until "7" is available, while guild "7" with a
        // null channel is sent at once.
        val pendingGuildUnavailable = isGuildMove && guildId !in availableGuilds
        if (!authenticated || pendingGuildUnavailable || !isCurrentSocket(socketGeneration)) return
        // If send reports false, the request stays pending and the next submit or callback retries
        // it.
        if (send(request)) pending = null
    }
}
