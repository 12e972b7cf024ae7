/*
 * Renders one emoji cell of a lazy grid. It looks up the emoji by index in the shared list and
 * draws it centered on a rounded, panel-colored surface that passes that emoji to onSelectEmoji
 * when clicked.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norvator.app.ui.theme.panel

@Composable
internal fun LazyGridItemScope.EmojiItemContent(
    items: List<String>,
    onSelectEmoji: (String) -> Unit,
    index: Int
) {
    // The index must lie within the bounds of items, or this lookup throws; the grid's item count
    // keeps it in range.
    val emoji = items[index]
    // The click lambda is remembered per callback and emoji, so it is rebuilt only when either of
    // them changes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(onSelectEmoji, emoji) { { onSelectEmoji(emoji) } }),
        shape = RoundedCornerShape(18.dp),
        color = panel
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(emoji, fontSize = 26.sp)
        }
    }
}
