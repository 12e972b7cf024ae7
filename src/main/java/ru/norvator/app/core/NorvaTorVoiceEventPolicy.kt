/*
 * Decides whether an incoming voice state event belongs to the local voice session by comparing
 * its channel, guild and connection id with the locally tracked ones. It keeps no state of its
 * own.
 */
package ru.norvator.app.core

object NorvaTorVoiceEventPolicy {
    fun acceptsLocalState(
        channelId: String?,
        guildId: String?,
        pendingChannelId: String?,
        connectionId: String?,
        incomingChannelId: String?,
        incomingGuildId: String?,
        incomingConnectionId: String?,
    ): Boolean {
        val channel = channelId ?: return false
        if (incomingChannelId != null && incomingChannelId != channel) return false
        if (guildId != null && incomingGuildId != null && guildId != incomingGuildId) return false
        // Until a connection id is known, the event must name the pending channel, so an event
        // with no channel fails here.
        if (
            connectionId == null &&
            pendingChannelId != null &&
            incomingChannelId != pendingChannelId
        ) {
            return false
        }
        if (connectionId == null) return true
        // Once a connection id is known, an event without one needs an explicit matching channel.
        // Otherwise the two ids must be equal.
        return if (incomingConnectionId.isNullOrBlank()) {
            incomingChannelId == channel
        } else {
            connectionId == incomingConnectionId
        }
    }
}
