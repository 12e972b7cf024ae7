/*
 * Same direct-messages entry as HomeNavigationItem, with the same test tag; it calls onHome and is
 * marked selected only while the selected tab is Messages.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.runtime.Composable

import ru.norvator.app.data.MainTab

/**
 * Both fields are fixed at construction, so a different state needs a new instance.
 */
internal class HomeNavigationItemAlt(
    private val onHome: () -> Unit,
    private val state: NorvaTorUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NavigationAction(
            testTag = "navigation-home",
            label = l10n("Личные сообщения"),
            icon = Icons.Rounded.ChatBubble,
            onAction = onHome,
            selected = state.selectedTab == MainTab.Messages,
        )
    }
}
