/*
 * Draws one segmented-tab option as bold, centred text with vertical padding. The option is
 * coloured lightCard when it equals the selected value and mutedText otherwise.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.norvator.app.ui.theme.lightCard
import ru.norvator.app.ui.theme.mutedText

private class SegmentedTabsOptionLabel(
    private val selected: String,
    private val option: String,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // This is plain string equality, so if two options have the same text, both are shown as
        // selected.
        val isSelected = selected == option
        Text(
            text = option,
            modifier = Modifier.padding(vertical = 12.dp),
            color = if (isSelected) lightCard else mutedText,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
    }
}
