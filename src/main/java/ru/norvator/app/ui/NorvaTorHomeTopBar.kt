/*
 * Builds the home screen's top app bar, whose title, navigation icon and actions depend on the
 * selected pane. The settings and voice panes show a close button wired to onCloseSubpane, and
 * every other pane shows a menu button that opens the navigation drawer. The chat pane adds a
 * refresh button and, for text-based channels, a details button. The profile pane adds a settings
 * button, and all other panes get no actions.
 */
package ru.norvator.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.core.NorvaTorUser

internal class NorvaTorHomeTopBar(
    private val state: NorvaTorUiState,
    private val selectedChannel: NorvaTorChannel?,
    private val currentUser: NorvaTorUser,
    private val selectedGuild: NorvaTorGuild?,
    private val onCloseSubpane: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onRefreshChannel: () -> Unit,
    private val onToggleDetails: (Boolean) -> Unit,
    private val onOpenSettings: () -> Unit
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { NorvaTorHomeTitle(state, selectedChannel, currentUser, selectedGuild) },
            navigationIcon = {
                val closesSubpane = state.selectedPane == HomePane.Settings ||
                    state.selectedPane == HomePane.Voice
                if (closesSubpane) {
                    IconButton(onClick = onCloseSubpane) {
                        CloseIcon()
                    }
                } else {
                    // DrawerState.open is a suspend function, so it is launched in the supplied
                    // coroutine scope instead of being called directly from the click handler.
                    IconButton(onClick = { scope.launch { drawerState.open() } }) {
                        MenuIcon()
                    }
                }
            },
            actions = {
                when (state.selectedPane) {
                    HomePane.Chat -> {
                        IconButton(onClick = onRefreshChannel) {
                            RefreshIcon()
                        }
                        // A null channel compares unequal to true, so when no channel is selected
                        // the details button is not shown.
                        if (selectedChannel?.isTextBased == true) {
                            // Remembered per onToggleDetails, so the lambda is recreated only when
                            // the callback changes; it always opens the details view by passing
                            // true.
                            val toggleDetails = remember(onToggleDetails) { { onToggleDetails(true) } }
                            IconButton(onClick = toggleDetails) {
                                DetailsIcon()
                            }
                        }
                    }

                    HomePane.Profile -> {
                        IconButton(onClick = onOpenSettings) {
                            SettingsIcon()
                        }
                    }

                    else -> Unit
                }
            }
        )
    }
}
