/*
 * Draws one conversation row in a lazy list. It looks up items[index], copies the message with the
 * given accent, and hands it to MessageCell with an empty menu callback.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.norvator.app.data.Message

@Composable
private fun ConversationItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<Message>,
    accent: Color,
) {
    val message = items[index]
    // Each message is shown in the workspace accent colour
    MessageCell(
        message = message.copy(accent = accent),
        onOpenMenu = {}
    )
}
