/*
 * Draws one guild entry of a lazy list as a 48 dp rounded tile. The tile shows the guild's icon,
 * or its initials when there is no icon, and gets a 3 dp accent bar while selected. Whether it is
 * selected comes from matching state.selectedGuildId against the guild's id. Tapping the tile
 * hands the guild to onGuild.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.ui.theme.norvaTorControlShape

internal class GuildRailItem(
    private val items: List<NorvaTorGuild>,
    private val messagesSelected: Boolean,
    private val state: NorvaTorUiState,
    private val colors: ColorScheme,
    private val onGuild: (NorvaTorGuild) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index is read straight from items, so an index outside items throws.
        val guild = items[index]
        // While messagesSelected is true no guild is marked selected. Otherwise, a selectedGuildId
        // equal to guild.id gives true.
        val selected = !messagesSelected && state.selectedGuildId == guild.id
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Selection indicator on the leading edge of the rail
            if (selected) {
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .width(3.dp)
                        .height(28.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colors.primary),
                )
            }
            // Clip comes before background and clickable, so the fill and the press indication
            // both follow the 14 dp shape. The semantics block gives the tile the guild's name.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(norvaTorControlShape(14.dp))
                    .background(if (selected) colors.primaryContainer else colors.surfaceVariant)
                    .semantics { contentDescription = guild.name }
                    .clickable { onGuild(guild) },
                contentAlignment = Alignment.Center,
            ) {
                // The image's own contentDescription is null because the tile's semantics already
                // carries the name.
                if (guild.iconUrl != null) {
                    AsyncImage(
                        model = guild.iconUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Shows up to two leading characters in upper case, so "guild" gives "GU" and
                    // a one-letter name shows one letter.
                    Text(
                        guild.name.take(2).uppercase(),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.onSurface,
                    )
                }
            }
        }
    }
}
