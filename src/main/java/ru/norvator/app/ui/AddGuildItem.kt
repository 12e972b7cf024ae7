/*
 * Draws a 48 dp icon button that shows AddIconContent in the given colors and calls onAdd on each
 * tap; its LazyItemScope parameter gives it the same call shape as GuildRailItem.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddGuildItem(
    private val onAdd: () -> Unit,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        IconButton(
            onClick = onAdd,
            modifier = Modifier.size(48.dp),
        ) {
            AddIconContent(colors)
        }
    }
}
