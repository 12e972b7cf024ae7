/*
 * Draws one pill-shaped button per noise suppression mode inside a FlowRow, so the buttons wrap
 * onto new lines when width runs out. Buttons follow the enum's declaration order. The selected
 * mode gets the accent background and light text. Tapping a button reports that mode through
 * onSetMode, and the caller decides whether to apply it.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norvator.app.runtime.NoiseSuppressionMode
import ru.norvator.app.ui.theme.accent
import ru.norvator.app.ui.theme.cardMuted
import ru.norvator.app.ui.theme.LightBackground
import ru.norvator.app.ui.theme.lightCard

/** Ряд кнопок выбора режима шумоподавления; выбранный режим подсвечивается. */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.NoiseSuppressionModeRow(
    mode: NoiseSuppressionMode,
    light: Boolean,
    onSetMode: (NoiseSuppressionMode) -> Unit,
    primaryText: Color,
) {
    for (option in NoiseSuppressionMode.entries) {
        // The selected option always takes accent, whatever the theme. Unselected options use
        // LightBackground in the light theme and cardMuted otherwise.
        val background = when {
            option == mode -> accent
            light -> LightBackground
            else -> cardMuted
        }
        val shape = RoundedCornerShape(14.dp)
        // Keyed on onSetMode and option, so each button keeps one stable click lambda until the
        // callback changes.
        val selectMode = remember(onSetMode, option) { { onSetMode(option) } }
        // Clipping before clickable keeps the ripple inside the rounded corners.
        Surface(
            modifier = Modifier.clip(shape).clickable(onClick = selectMode),
            shape = shape,
            color = background,
        ) {
            val textColor = if (option == mode) lightCard else primaryText
            Text(
                text = option.title,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                color = textColor,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
