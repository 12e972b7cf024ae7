/*
 * Provides one reusable composable that draws a rounded chat-bubble outline icon with a
 * description.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsNorvaTorVoiceUiKt28 {
    /**
     * With no tint argument, the icon uses Icon's default tint.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ChatBubbleOutline,
            contentDescription = l10n("Чат без подключения к звонку")
        )
    }
}
