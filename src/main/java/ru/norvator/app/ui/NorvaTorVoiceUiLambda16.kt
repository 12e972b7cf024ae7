/*
 * Draws a small bold "LIVE" text badge in the theme's lightCard color. It is a stateless
 * composable object, so it can be passed to any slot that takes no-argument composable content.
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

internal object NorvaTorVoiceUiLambda16 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // labelSmall supplies the base style, and the explicit bold weight and lightCard color
        // override those parts of it.
        Text(
            text = "LIVE",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = lightCard,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
