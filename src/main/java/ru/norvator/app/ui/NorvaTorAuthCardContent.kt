/*
 * Renders the login card's fields and buttons into a caller's column. Text edits go to
 * onUpdateAuth as copy-based transforms, so each change touches one field of AuthFormState. Login,
 * password reset and switching to registration are handed to the injected callbacks. The reset and
 * login buttons are disabled while state.isWorking is true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class NorvaTorAuthCardContent(
    private val state: NorvaTorUiState,
    private val onUpdateAuth: ((AuthFormState) -> AuthFormState) -> Unit,
    private val onLogin: () -> Unit,
    private val mobileActions: NorvaTorMobileActions,
    private val onSetAuthStage: (AuthStage) -> Unit,
) {

    /**
     * Declared as a ColumnScope extension so it can only be called inside a Column, which also
     * makes align available for the register button.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        NorvaTorAuthField(
            label = l10n("Адрес электронной почты или номер телефона"),
            value = state.authForm.email,
            placeholder = l10n("Введите email или телефон"),
            onValueChange = { onUpdateAuth { f -> f.copy(email = it) } },
            keyboardType = KeyboardType.Email,
            trailingMode = AuthFieldTrailingMode.Clear,
        )
        Spacer(Modifier.height(16.dp))
        // The keyboard Done action calls the same onLogin as the login button, so the form can be
        // submitted without tapping it.
        NorvaTorAuthField(
            label = l10n("Пароль"),
            value = state.authForm.password,
            placeholder = l10n("Введите пароль"),
            onValueChange = { onUpdateAuth { f -> f.copy(password = it) } },
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            onImeAction = onLogin,
            trailingMode = AuthFieldTrailingMode.Password,
        )
        Spacer(Modifier.height(10.dp))
        TextButton(
            onClick = mobileActions.requestPasswordReset,
            enabled = !state.isWorking,
        ) { Text(l10n("Забыли пароль?")) }
        Spacer(Modifier.height(24.dp))
        NorvaTorAuthButton(l10n("Вход"), onLogin, enabled = !state.isWorking)
        Spacer(Modifier.height(26.dp))
        // Stays enabled during isWorking, unlike the reset and login buttons.
        TextButton(
            onClick = { onSetAuthStage(AuthStage.RegisterContact) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text(l10n("Зарегистрироваться")) }
    }
}
