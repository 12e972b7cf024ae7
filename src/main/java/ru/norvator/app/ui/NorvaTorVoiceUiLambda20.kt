/*
 * Shows the rounded ScreenShare icon in lightCard as a no-argument composable object. Its null
 * content description leaves it unannounced, so any spoken label has to come from its container.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda20 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Rounded.ScreenShare,
            contentDescription = null,
            tint = lightCard,
        )
    }
}
