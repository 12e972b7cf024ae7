/*
 * Draws one message row of a lazy list. It looks up the message by index, dims the row once its
 * mention key is in the seen set, and shows the content in a rounded, clickable surface.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorMessage

private class NorvaTorInboxMessageItem(
    private val items: List<NorvaTorMessage>,
    private val previouslySeen: Set<String>,
    private val actions: NorvaTorWorkspaceActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        Surface(
            onClick = { actions.setSection(NorvaTorSection.Messages) },
            modifier = Modifier.alpha(if (previouslySeen.contains("mention:${message.id}")) 0.6f else 1f),
            shape = RoundedCornerShape(16.dp),
        ) {
            NorvaTorMessageContent(message)
        }
    }
}
