/*
 * Renders the home screen's two-item bottom navigation bar from the current UI state. Chat is
 * highlighted only when the chat pane is selected, and profile is highlighted otherwise, so
 * exactly one item is selected at any time. Clicks only report a pane through onSelectPane and do
 * not change state here.
 */
package ru.norvator.app.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.norvator.app.ui.theme.panel

internal class NorvaTorHomeBottomBar(
    private val state: NorvaTorUiState,
    private val onSelectPane: (HomePane) -> Unit
) {
    @Composable
    operator fun invoke() {
        NavigationBar(containerColor = panel) {
            val selectChat = state.selectedPane == HomePane.Chat
            // Remembered per onSelectPane, so the click lambda is rebuilt only when the callback
            // instance changes.
            val chatClick = remember(onSelectPane) { { onSelectPane(HomePane.Chat) } }
            NavigationBarItem(
                selected = selectChat,
                onClick = chatClick,
                icon = {
                    ChatNavIcon()
                },
                label = {
                    ChatNavLabel()
                }
            )
            // Every pane other than chat counts as the profile tab
            val selectProfile = state.selectedPane != HomePane.Chat
            val profileClick = remember(onSelectPane) { { onSelectPane(HomePane.Profile) } }
            NavigationBarItem(
                selected = selectProfile,
                onClick = profileClick,
                icon = {
                    ProfileNavIcon()
                },
                label = {
                    ProfileNavLabel()
                }
            )
        }
    }
}
