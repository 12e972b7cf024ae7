/*
 * Shows the rounded GraphicEq icon tinted lightCard with no content description, so accessibility
 * services skip it. It draws the same as NorvaTorVoiceUiLambda2 and NorvaTorVoiceUiLambda24.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda19 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Rounded.GraphicEq,
            contentDescription = null,
            tint = lightCard,
        )
    }
}
