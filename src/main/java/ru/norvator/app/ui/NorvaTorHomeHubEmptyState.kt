/*
 * Shows the hub's empty-list card and picks its wording from the search query, so an empty hub and
 * a search with no matches get different messages.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.NorvaTorHomeHubEmptyState(
    query: MutableState<String>,
) {
    // The check uses isBlank, so a query of only spaces still gets the invitation wording rather
    // than the no-match wording.
    MobileEmptyCard(
        title = l10n(if (query.value.isBlank()) "Место для своих" else "Сервер не найден"),
        text =
            l10n(
                if (query.value.isBlank()) {
                    "Создай сообщество или присоединись по приглашению."
                } else {
                    "Попробуй другое название."
                },
            ),
        icon = Icons.Rounded.Forum,
    )
}
