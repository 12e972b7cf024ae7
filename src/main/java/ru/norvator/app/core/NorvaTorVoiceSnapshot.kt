/*
 * Builds keyed maps of voice states and swaps one guild's entries for a fresh snapshot, leaving
 * other guilds untouched.
 */
package ru.norvator.app.core

fun voiceSnapshotMap(states: List<NorvaTorVoiceState>): Map<String, NorvaTorVoiceState> =
    states
        .filter { it.userId.isNotBlank() && !it.channelId.isNullOrBlank() }
        .associateBy { it.connectionId ?: it.userId }

fun replaceGuildVoiceSnapshot(
    current: Map<String, NorvaTorVoiceState>,
    guildId: String,
    snapshot: List<NorvaTorVoiceState>,
): Map<String, NorvaTorVoiceState> =
    current
        .filterValues { it.guildId != guildId }
        .plus(voiceSnapshotMap(snapshot.map { it.copy(guildId = guildId) }))
