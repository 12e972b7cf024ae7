/*
 * Bottom sheet content: a handle, a bold title, then the emoji palette after a 12 dp gap.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.norvator.app.ui.theme.lightCard

private object BottomSheetCardContent {
    @Composable
    operator fun ColumnScope.invoke() {
        SheetHandle()
        Text("Emoji / GIF / Stickers", color = lightCard, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        EmojiPalette()
    }
}
