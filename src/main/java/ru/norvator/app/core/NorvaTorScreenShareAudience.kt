/*
 * Reports whether a screen-share publisher has any other connection that both asked to watch its
 * stream and is connected with subscribe permission.
 */
package ru.norvator.app.core

object NorvaTorScreenShareAudience {
    data class Publisher(
        val guildId: String?,
        val channelId: String,
        val connectionId: String,
    )

    data class Intent(
        val guildId: String?,
        val channelId: String?,
        val userId: String,
        val connectionId: String?,
        val viewerStreamKey: String?,
    )

    data class ConnectedViewer(
        val identity: String,
        val canSubscribe: Boolean,
    )

    fun hasViewer(
        publisher: Publisher,
        intents: Collection<Intent>,
        connected: Collection<ConnectedViewer>,
    ): Boolean {
        // Stream key is "<guildId or dm>:<channelId>:<connectionId>"
        val streamKey = "${publisher.guildId ?: "dm"}:${publisher.channelId}:${publisher.connectionId}"
        /**
         * Viewers that cannot subscribe are dropped before matching.
         */
        val subscribedIdentities = connected.filter { it.canSubscribe }.map { it.identity }.toSet()
        /**
         * A match needs a non-blank connection other than the publisher's, an equal guild (both
         * null for DMs) and channel, this stream key, and a subscribed identity such as
         * "user_7_c2" for user 7 on connection c2.
         */
        return intents.any { intent ->
            !intent.connectionId.isNullOrBlank() &&
                intent.connectionId != publisher.connectionId &&
                intent.guildId == publisher.guildId &&
                intent.channelId == publisher.channelId &&
                intent.viewerStreamKey == streamKey &&
                "user_${intent.userId}_${intent.connectionId}" in subscribedIdentities
        }
    }
}
