/*
 * Supplies bold lightCard text, built by l10n, for a content slot that hands over a RowScope. The
 * text goes straight into that row with no modifier of its own.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda25 : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(
            text = l10n("Продолжить"),
            fontWeight = FontWeight.Bold,
            color = lightCard,
        )
    }
}
