package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.norvator.app.ui.theme.lightCard

object ComposableSingletonsNorvaTorVoiceUiKt29 {
    /**
     * A null description marks the icon decorative. It takes the theme's text colour, as the call's
     * title does.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = null,
            tint = lightCard
        )
    }
}
