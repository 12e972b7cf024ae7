/*
 * Runs a server-changing block, reloads guilds, then selects the guild the block reported
 * creating, with its optional channel.
 */
package ru.norvator.app.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun NorvaTorViewModel.mutateServer(token: String, block: suspend (String) -> Pair<String?, String?>) {
    runCatching {
        val (createdGuildId, createdChannelId) = block(token)
        val guilds = api.fetchGuilds(token)
        _uiState.update { it.copy(guilds = guilds, isWorking = false) }
        val guildId = createdGuildId
        if (guildId != null) selectGuild(guildId, createdChannelId)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        _uiState.update { it.copy(isWorking = false, channelError = throwable.userFacingMessage()) }
    }
}
