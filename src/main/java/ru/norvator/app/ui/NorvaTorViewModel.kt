/*
 * Helpers over UI state and messages: currentConversationChannel resolves the selected channel,
 * userFacingMessage picks error text with fixed fallbacks, and mergeTimeline keeps the newer copy
 * of a repeated id, then sorts by id length and text, so "99" precedes "100".
 */
package ru.norvator.app.ui

import java.io.IOException
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorMessage

private fun currentConversationChannel(state: NorvaTorUiState): NorvaTorChannel? {
    val selectedId = state.selectedChannelId ?: return null
    // DM channels are searched first; null when no channel has the id.
    return (state.dmChannels + state.guildChannels).firstOrNull { it.id == selectedId }
}

internal fun Throwable.userFacingMessage(): String = when (this) {
    is NorvaTorApiException -> message
    is IOException -> message ?: "Не удалось выполнить запрос."
    else -> message ?: "Произошла ошибка."
}

// Message ids are numeric strings: a shorter id is an older message.
fun mergeTimeline(
    older: List<NorvaTorMessage>,
    newer: List<NorvaTorMessage>,
): List<NorvaTorMessage> =
    (older + newer)
        .associateBy { it.id }
        .values
        .sortedWith(compareBy<NorvaTorMessage> { it.id.length }.thenBy { it.id })
