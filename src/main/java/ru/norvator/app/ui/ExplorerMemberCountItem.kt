/*
 * Renders one lazy-list item that shows the explorer's member total as a single label-styled line
 * in the surface-variant text colour. The instance itself is the item content lambda, so it can go
 * straight into a lazy list's item slot.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ExplorerMemberCountItem(
    private val explorer: NorvaTorExplorerState,
    private val colors: ColorScheme
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = trf("Участники: %s", explorer.total),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
