/*
 * Holds one composable text label, built once and reused wherever a row slot needs it.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNorvaTorVoiceUiKt26 {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = l10n("Не сейчас"))
    }
}
