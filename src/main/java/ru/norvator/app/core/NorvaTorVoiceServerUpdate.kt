/*
 * Holds a voice server's token and endpoint, plus optional connection, guild and channel ids.
 */
package ru.norvator.app.core

data class NorvaTorVoiceServerUpdate(
    val token: String,
    val endpoint: String,
    val connectionId: String?,
    val guildId: String?,
    val channelId: String?,
)
