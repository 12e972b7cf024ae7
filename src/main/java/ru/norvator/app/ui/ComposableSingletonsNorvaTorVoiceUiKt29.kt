package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsNorvaTorVoiceUiKt29 {
    /**
     * A null description marks the icon decorative. Fixed white ignores the surrounding content
     * color.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = null,
            tint = Color.White
        )
    }
}
