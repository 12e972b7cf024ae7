package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda2 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null contentDescription makes accessibility services treat this as decoration. It
        // draws the same as NorvaTorVoiceUiLambda24.
        Icon(
            imageVector = Icons.Rounded.GraphicEq,
            contentDescription = null,
            tint = lightCard,
        )
    }
}
