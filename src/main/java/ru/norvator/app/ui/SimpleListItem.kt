/*
 * Renders one entry of a fixed string list as a full-width rounded card inside a lazy list, chosen
 * by index.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.norvator.app.ui.theme.Card
import ru.norvator.app.ui.theme.norvaTorControlShape
import ru.norvator.app.ui.theme.lightCard

/**
 * Holds the list and an optional tap callback so a lazy list can call this once per index, and the
 * index must lie within items.
 */
private class SimpleListItem(
    private val items: List<String>,
    private val onClick: ((String) -> Unit)?,
) {
    // Строка списка: карточка с текстом, кликабельна только при заданном onClick.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Clipping comes before clickable, so the tap ripple stays inside the 16 dp rounded shape.
        Surface(
            color = Card,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(norvaTorControlShape(16.dp))
                    .clickable(enabled = onClick != null) { onClick?.invoke(item) },
        ) {
            // The 16 dp inset on all sides keeps the text clear of the rounded corners.
            Text(
                item,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                color = lightCard,
            )
        }
    }
}
