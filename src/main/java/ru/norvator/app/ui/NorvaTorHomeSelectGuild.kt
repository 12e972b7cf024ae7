/*
 * Used as a no-argument action, it closes the drawer and reports the id of the guild bound at
 * construction.
 */
package ru.norvator.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorGuild

internal class NorvaTorHomeSelectGuild(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val guild: NorvaTorGuild,
    private val onSelectGuild: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The close runs in its own coroutine, so onSelectGuild is not delayed by the animation.
        scope.launch { drawerState.close() }
        onSelectGuild(guild.id)
    }
}
