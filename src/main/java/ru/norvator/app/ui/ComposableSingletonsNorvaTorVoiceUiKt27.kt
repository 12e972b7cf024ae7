/*
 * Keeps one row-scoped composable lambda that shows a fixed text label through l10n.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsNorvaTorVoiceUiKt27 {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = l10n("Открыть трансляцию"))
    }
}
