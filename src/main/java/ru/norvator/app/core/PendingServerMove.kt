/*
 * Bundles a nullable guild id with a channel id and its channel.
 */
package ru.norvator.app.core

internal data class PendingServerMove(
    val guildId: String?,
    val channelId: String,
    val channel: NorvaTorChannel,
)
