/*
 * Holds the explorer's state: channel, section, query, guild-wide flag, media kind, loading,
 * indexing and error status, message or member results, and paging fields. Defaults give an empty
 * Search with no channel.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuildMember
import ru.norvator.app.core.NorvaTorMessage

data class NorvaTorExplorerState(
    val channelId: String? = null,
    val section: NorvaTorExplorerSection = NorvaTorExplorerSection.Search,
    val query: String = "",
    val wholeGuild: Boolean = false,
    val mediaKind: String = "image",
    val loading: Boolean = false,
    val indexing: Boolean = false,
    val error: String? = null,
    val messages: List<NorvaTorMessage> = emptyList(),
    val members: List<NorvaTorGuildMember> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val before: String? = null,
    val hasMore: Boolean = false,
)
