/*
 * Wraps an add-server callback in a navigation entry that a lazy list draws as one item; the class
 * only stores the callback and passes it on.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable

/**
 * Экран: пункт добавления сервера.
 */
internal class AddGuildNavigationItem(
    private val onAddGuild: () -> Unit,
) {
    @Composable
    /** Рисует пункт, вызывающий onAddGuild. */
    operator fun LazyItemScope.invoke() {
        // The test tag matches the Alt variant, so a test finds either entry by it.
        NavigationAction(
            testTag = "navigation-add-guild",
            label = l10n("Добавить сервер"),
            icon = Icons.Rounded.Add,
            onAction = onAddGuild,
        )
    }
}
