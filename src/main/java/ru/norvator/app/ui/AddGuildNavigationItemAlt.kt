/*
 * Draws the same add-server entry as AddGuildNavigationItem, with the same test tag, label, icon
 * and callback, as an extension called on a lazy item scope.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable

internal class AddGuildNavigationItemAlt(
    private val onAddGuild: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NavigationAction(
            testTag = "navigation-add-guild",
            label = l10n("Добавить сервер"),
            icon = Icons.Rounded.Add,
            onAction = onAddGuild,
        )
    }
}
