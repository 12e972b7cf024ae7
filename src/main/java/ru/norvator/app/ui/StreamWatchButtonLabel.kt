/*
 * Shows the stream watch button's label in lightCard, passed through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.norvator.app.ui.theme.lightCard

@Composable
internal fun RowScope.StreamWatchButtonLabel(watching: Boolean) {
    // The text switches to a stop-viewing label while watching is true.
    Text(
        l10n(if (watching) "Остановить просмотр" else "Смотреть демонстрацию"),
        color = lightCard,
    )
}
