/*
 * Draws an 18 dp star whose look and spoken label both depend on whether the channel's id is in
 * the favorite set. A listed id gives a filled star with the remove-from-favorites text, and any
 * other id gives an outlined star with the add text. The label is passed through l10n and then tr
 * before it is used.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorChannel

private class FavoriteStarIcon(
    private val favoriteChannels: Set<String>,
    private val channel: NorvaTorChannel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Membership is checked once for the icon and once for the label against the same set, so
        // the two always match.
        Icon(
            imageVector = if (channel.id in favoriteChannels) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            contentDescription = tr(
                l10n(
                    if (channel.id in favoriteChannels) {
                        "Убрать из избранного"
                    } else {
                        "Добавить в избранное"
                    }
                )
            ),
            modifier = Modifier.size(18.dp)
        )
    }
}
