/*
 * Renders a fixed "MIC OFF" badge text. Being a singleton object, one instance is shared by every
 * caller, and it reads only the current MaterialTheme typography.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.norvator.app.ui.theme.lightCard

/**
 * Same layout as NorvaTorVoiceUiLambda16, with the label "MIC OFF". This label also skips l10n.
 */
internal object NorvaTorVoiceUiLambda17 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding sits inside the text's own bounds, so any background drawn by a container
        // grows by 8dp on each side and 4dp top and bottom around the label.
        Text(
            text = "MIC OFF",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = lightCard,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
