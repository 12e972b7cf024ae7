/*
 * Draws a bold "LIVE" badge tinted lightCard as a singleton composable object, so the same
 * instance can be passed to any no-argument content slot.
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
 * A larger "LIVE" badge than NorvaTorVoiceUiLambda16, using labelMedium instead of labelSmall.
 */
internal object NorvaTorVoiceUiLambda23 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding grows with the text, from 8dp to 10dp on each side and from 4dp to 5dp top
        // and bottom, compared with NorvaTorVoiceUiLambda16. Both keep a 2:1
        // horizontal-to-vertical ratio.
        Text(
            text = "LIVE",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = lightCard,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
