/*
 * Draws the direct-messages navigation entry in a lazy list; it calls onHome when acted on and
 * reads the UI state only to decide whether to highlight itself.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.runtime.Composable

import ru.norvator.app.data.MainTab

/**
 * Экран: пункт навигации «Личные сообщения».
 */
internal class HomeNavigationItem(
    private val onHome: () -> Unit,
    private val state: NorvaTorUiState,
) {
    @Composable
    /** Рисует пункт списка и активное состояние вкладки Messages. */
    operator fun LazyItemScope.invoke() {
        // Highlighted only while the Messages tab is selected; with Servers selected, for example,
        // it is not.
        NavigationAction(
            testTag = "navigation-home",
            label = l10n("Личные сообщения"),
            icon = Icons.Rounded.ChatBubble,
            onAction = onHome,
            selected = state.selectedTab == MainTab.Messages,
        )
    }
}
