/*
 * Holds channel and conversation ID sets for an optional user, and its defaults give an empty,
 * unloaded state.
 */
package ru.norvator.app.ui

internal data class NorvaTorFavoritesView(
    val userId: String? = null,
    val channelIds: Set<String> = emptySet(),
    val conversationIds: Set<String> = emptySet(),
    val loaded: Boolean = false,
)
