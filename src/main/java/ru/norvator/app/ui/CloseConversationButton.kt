/*
 * Renders a close icon button that runs the stored callback when tapped.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class CloseConversationButton(private val onCloseConversation: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onCloseConversation) {
            // The icon sets no content description, so accessibility services get no label from
            // it.
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}
