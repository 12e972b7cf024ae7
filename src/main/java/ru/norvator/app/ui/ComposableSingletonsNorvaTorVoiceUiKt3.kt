/*
 * Provides one reusable composable that draws a rounded screen-share icon tinted with the theme's
 * lightCard colour.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.norvator.app.ui.theme.lightCard

object ComposableSingletonsNorvaTorVoiceUiKt3 {
    /**
     * A null description leaves the icon out of accessibility announcements.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ScreenShare,
            contentDescription = null,
            tint = lightCard
        )
    }
}
