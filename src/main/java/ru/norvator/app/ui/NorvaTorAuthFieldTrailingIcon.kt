/*
 * Draws the eye icon for a password field's trailing slot, reading the shared passwordVisible
 * state.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.norvator.app.ui.theme.lightCard

internal class NorvaTorAuthFieldTrailingIcon(
    private val passwordVisible: MutableState<Boolean>,
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        // Shows the icon of the action a tap would take, VisibilityOff while the password is
        // visible, with a matching description for accessibility.
        Icon(
            if (passwordVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = l10n(if (passwordVisible.value) "Скрыть пароль" else "Показать пароль"),
            tint = lightCard.copy(alpha = 0.85f),
        )
    }
}
