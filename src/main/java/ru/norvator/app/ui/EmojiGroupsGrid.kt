/*
 * Fills a lazy grid with emoji groups in list order. Each group adds a header row spanning the
 * full width, then one clickable cell per entry that passes the entry's symbol to the selection
 * callback. The header spans maxLineSpan, so it takes a whole row whatever column count the
 * caller's grid uses.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.norvator.app.ui.theme.mobileMuted

internal class EmojiGroupsGrid(
    private val visibleEmojiGroups: List<NorvaTorEmojiGroup>,
    private val onSelectEmoji: (String) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(LazyGrid: LazyGridScope) {
        with(LazyGrid) {
            visibleEmojiGroups.forEach { group ->
                item(
                    key = "header-${group.key}",
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    Text(
                        tr(group.title),
                        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 6.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = mobileMuted,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                
                // Entry cells get no key, so they are identified by position and take one column
                // each. With 3 groups of 10 entries, the grid holds 33 items, 3 of them headers.
                items(group.entries.size) { index ->
                    val item = group.entries[index]
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSelectEmoji(item.symbol) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            item.symbol,
                            fontSize = 27.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
