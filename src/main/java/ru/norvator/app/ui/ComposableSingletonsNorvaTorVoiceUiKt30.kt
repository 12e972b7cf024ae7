/*
 * Provides one reusable volume icon composable, tinted night and given no accessibility
 * description.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.norvator.app.ui.theme.night

object ComposableSingletonsNorvaTorVoiceUiKt30 {
    /**
     * As a val on an object, the lambda is built once and shared by every caller.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.VolumeUp,
            contentDescription = null,
            tint = night
        )
    }
}
