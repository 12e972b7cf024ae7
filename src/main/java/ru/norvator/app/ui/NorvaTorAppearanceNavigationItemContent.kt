/*
 * Serves as a lazy-list item renderer: invoke takes an index into items, draws that guild as a
 * horizontal GuildTab, and routes clicks to onGuild.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.data.MainTab

// Renders one guild entry of the navigation list, highlighted when it is the open server.
internal class NorvaTorAppearanceNavigationItemContent(
    private val items: List<NorvaTorGuild>,
    private val state: NorvaTorUiState,
    private val onGuild: (NorvaTorGuild) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise this lookup throws.
        val guild = items[index]
        GuildTab(
            guild = guild,
            selected = state.selectedTab == MainTab.Servers && state.selectedGuildId == guild.id,
            vertical = false,
            onClick = remember(onGuild, guild) { { onGuild(guild) } },
        )
    }
}
