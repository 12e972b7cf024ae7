/*
 * Fills a lazy grid with one EmojiItemContent cell per emoji. Each cell gets the whole list and
 * its own index, looks up its emoji, and reports clicks through onSelectEmoji.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope

private class EmojiPickerSheetGrid(
    private val emojis: List<String>,
    private val onSelectEmoji: (String) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        scope.items(
            count = emojis.size
        ) { index ->
            EmojiItemContent(
                items = emojis,
                onSelectEmoji = onSelectEmoji,
                index = index
            )
        }
    }
}
