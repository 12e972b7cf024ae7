package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda24 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null contentDescription makes this icon decorative. It draws the same as
        // NorvaTorVoiceUiLambda2.
        Icon(
            imageVector = Icons.Rounded.GraphicEq,
            contentDescription = null,
            tint = lightCard,
        )
    }
}
