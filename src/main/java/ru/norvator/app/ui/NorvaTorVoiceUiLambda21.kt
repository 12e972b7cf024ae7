/*
 * Draws the rounded Headphones icon tinted lightCard. The null content description marks it as
 * decorative, and the explicit tint replaces the LocalContentColor an Icon would otherwise use.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda21 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Rounded.Headphones,
            contentDescription = null,
            tint = lightCard,
        )
    }
}
