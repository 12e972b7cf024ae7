package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

/**
 * Pairs a favorites view with a per-channel toggle; ids is empty for null userId.
 */
internal data class NorvaTorFavoriteActions(
    val view: NorvaTorFavoritesView,
    val toggle: (NorvaTorChannel) -> Unit,
) {
    // Favorites only apply when the view belongs to the given user
    fun ids(userId: String?, conversation: Boolean): Set<String> =
        if (userId != null && view.userId == userId) if (conversation) view.conversationIds else view.channelIds else emptySet()
}
