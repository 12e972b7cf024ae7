/*
 * Used as a no-argument action, it closes the drawer and then opens direct messages.
 */
package ru.norvator.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NorvaTorHomeSelectDirectMessages(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onSelectDirectMessages: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Launched, not awaited, so selection happens immediately during the close animation.
        scope.launch { drawerState.close() }
        onSelectDirectMessages()
    }
}
