/*
 * Draws the guild at a list index, marking it selected only when the Servers tab is open and its
 * id equals the selected guild id.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.data.MainTab

internal class GuildItemContent(
    private val items: List<Any>,
    private val stateInlined: NorvaTorUiState,
    private val onGuild: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // Every entry at this index must be a NorvaTorGuild, or the cast throws
                // ClassCastException.
                val guild = items[index] as NorvaTorGuild
                // The click handler is remembered per onGuild and guild pair, so a new
                // GuildClickAction is built only when either of them changes.
                GuildTab(
                    guild = guild,
                    selected = stateInlined.selectedTab == MainTab.Servers && stateInlined.selectedGuildId == guild.id,
                    true,
                    onClick = remember(onGuild, guild) { GuildClickAction(onGuild, guild) },
                )
            }
}
