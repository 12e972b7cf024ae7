/*
 * Draws the rounded GraphicEq icon in lightCard. Unlike the copies with a null description, it
 * passes a description built by l10n, so accessibility services can announce it.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.norvator.app.ui.theme.lightCard

internal object NorvaTorVoiceUiLambda22 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Rounded.GraphicEq,
            contentDescription = l10n("Параметры звонка"),
            tint = lightCard,
        )
    }
}
