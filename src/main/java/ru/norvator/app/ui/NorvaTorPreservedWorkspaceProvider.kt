package ru.norvator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import ru.norvator.app.core.NorvaTorNavigationLayout
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens

/**
 * Supplies the navigation mode and current guild dialog request to whichever workspace content is
 * current.
 */
internal class NorvaTorPreservedWorkspaceProvider(
    private val guildDialogRequest: androidx.compose.runtime.MutableState<Int>,
    private val currentWorkspace: androidx.compose.runtime.State<@Composable () -> Unit>,
) {
    @Composable
    operator fun invoke() {
        // Reading .value here makes this scope recompose when the workspace changes; the hub reads the request.
        CompositionLocalProvider(
            // Navigation is rendered externally unless the current layout is selected.
            LocalNorvaTorExternalNavigation provides (LocalNorvaTorStyleTokens.current.preferences.navigation != NorvaTorNavigationLayout.Current),
            LocalNorvaTorGuildDialogRequest provides guildDialogRequest,
        ) {
            currentWorkspace.value.invoke()
        }
    }
}
