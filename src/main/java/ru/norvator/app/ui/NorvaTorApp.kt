package ru.norvator.app.ui

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.norvator.app.norvaTorViewModel

/**
 * The root screen: start-up, then the sign-in stages while signed out, then the workspace.
 */
@Composable
fun NorvaTorApp() {
    val viewModel = (LocalContext.current.applicationContext as Application).norvaTorViewModel
    val state by viewModel.uiState.collectAsState()
    val onUpdateAuth = remember(viewModel) { UpdateAuth(viewModel) }
    val onSetAuthStage = remember(viewModel) { SetAuthStage(viewModel) }
    val mobileActions = remember(viewModel) {
        NorvaTorMobileActions(requestPasswordReset = viewModel::requestPasswordReset)
    }
    CompositionLocalProvider(
        LocalNorvaTorMobileActions provides mobileActions,
        LocalContentColor provides MaterialTheme.colorScheme.onBackground,
    ) {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            when {
                state.bootstrapping -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(l10n("Загрузка…"))
                }
                state.currentUser != null -> NorvaTorSignedInWorkspace(viewModel, state, state.currentUser!!)
                state.startupError != null -> NorvaTorStartupError(state.startupError!!, InitializeViewModelAction(viewModel))
                else -> NorvaTorAuthScreen {
                    when (state.authStage) {
                        AuthStage.Welcome -> NorvaTorWelcomeStage(SetLoginStage(onSetAuthStage), SetRegisterContactStage(onSetAuthStage))
                        AuthStage.Login -> {
                            BackHandler(onBack = SetWelcomeStageFromBack(onSetAuthStage))
                            with(NorvaTorAuthCardContent(state, onUpdateAuth, NorvaTorLoginReference(viewModel), mobileActions, onSetAuthStage)) { invoke() }
                        }
                        AuthStage.RegisterContact -> {
                            BackHandler(onBack = SetWelcomeStageFromBack(onSetAuthStage))
                            NorvaTorAuthField(
                                label = l10n("Адрес электронной почты или номер телефона"),
                                value = state.authForm.email,
                                placeholder = l10n("Введите email или телефон"),
                                onValueChange = AlternateEmailUpdateHandler(onUpdateAuth),
                                keyboardType = KeyboardType.Email,
                                trailingMode = AuthFieldTrailingMode.Clear,
                            )
                            Spacer(Modifier.height(24.dp))
                            NorvaTorAuthButton(l10n("Далее"), { onSetAuthStage(AuthStage.RegisterProfile) }, enabled = state.authForm.email.isNotBlank())
                        }
                        AuthStage.RegisterProfile -> {
                            BackHandler(onBack = SetRegisterContactStage(onSetAuthStage))
                            NorvaTorRegisterProfileStage(state, onUpdateAuth, NorvaTorRegisterReference(viewModel))
                        }
                        AuthStage.Totp -> {
                            BackHandler(onBack = SetLoginStage(onSetAuthStage))
                            val onSubmit = NorvaTorSubmitTotpReference(viewModel)
                            NorvaTorAuthField(
                                label = l10n("Код из приложения-аутентификатора"),
                                value = state.authForm.totpCode,
                                placeholder = "000000",
                                onValueChange = { onUpdateAuth { f -> f.copy(totpCode = it) } },
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Done,
                                onImeAction = onSubmit,
                            )
                            Spacer(Modifier.height(24.dp))
                            NorvaTorAuthButton(l10n("Подтвердить"), onSubmit, enabled = !state.isWorking)
                        }
                    }
                    state.authError?.let {
                        Spacer(Modifier.height(16.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("auth-error"))
                    }
                }
            }
            NorvaTorUpdateUi(viewModel, state)
            NorvaTorCrashReportPrompt(viewModel, state)
            NorvaTorWhatsNewDialog()
        }
    }
}

@Composable
private fun NorvaTorAuthScreen(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        content = content,
    )
}

@Composable
private fun ColumnScope.NorvaTorWelcomeStage(onLogin: () -> Unit, onRegister: () -> Unit) {
    Text("NorvaTor", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.align(Alignment.CenterHorizontally))
    Spacer(Modifier.height(32.dp))
    NorvaTorAuthButton(l10n("Вход"), onLogin)
    Spacer(Modifier.height(12.dp))
    TextButton(onClick = onRegister, modifier = Modifier.align(Alignment.CenterHorizontally)) {
        Text(l10n("Зарегистрироваться"))
    }
}

@Composable
private fun NorvaTorRegisterProfileStage(
    state: NorvaTorUiState,
    onUpdateAuth: ((AuthFormState) -> AuthFormState) -> Unit,
    onRegister: () -> Unit,
) {
    val form = state.authForm
    NorvaTorAuthField(l10n("Имя пользователя"), form.username, "", { onUpdateAuth { f -> f.copy(username = it) } })
    Spacer(Modifier.height(12.dp))
    NorvaTorAuthField(l10n("Отображаемое имя"), form.displayName, "", { onUpdateAuth { f -> f.copy(displayName = it) } })
    Spacer(Modifier.height(12.dp))
    NorvaTorAuthField(
        l10n("Пароль"), form.password, "", { onUpdateAuth { f -> f.copy(password = it) } },
        keyboardType = KeyboardType.Password, trailingMode = AuthFieldTrailingMode.Password,
    )
    Spacer(Modifier.height(12.dp))
    NorvaTorAuthField(l10n("Дата рождения"), form.dateOfBirth, "ГГГГ-ММ-ДД", { onUpdateAuth { f -> f.copy(dateOfBirth = it) } })
    Spacer(Modifier.height(12.dp))
    NorvaTorAuthField(l10n("Бета-код (необязательно)"), form.betaCode, "", { onUpdateAuth { f -> f.copy(betaCode = it) } })
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = form.consent, onCheckedChange = { checked -> onUpdateAuth { f -> f.copy(consent = checked) } })
        Text(l10n("Я принимаю условия использования и политику конфиденциальности"))
    }
    Spacer(Modifier.height(24.dp))
    NorvaTorAuthButton(l10n("Зарегистрироваться"), onRegister, enabled = !state.isWorking)
}

@Composable
private fun NorvaTorStartupError(message: String, onRetry: () -> Unit) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text(l10n("Повторить")) }
    }
}

@Composable
internal fun NorvaTorAuthField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: () -> Unit = {},
    trailingMode: AuthFieldTrailingMode = AuthFieldTrailingMode.None,
) {
    val passwordVisible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onImeAction() }),
        visualTransformation = if (trailingMode == AuthFieldTrailingMode.Password && !passwordVisible.value) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        trailingIcon = when {
            trailingMode == AuthFieldTrailingMode.Password -> {
                { IconButton(onClick = PasswordVisibilityToggleAction(passwordVisible), content = NorvaTorAuthFieldTrailingIcon(passwordVisible)) }
            }
            trailingMode == AuthFieldTrailingMode.Clear && value.isNotEmpty() -> {
                { IconButton(onClick = AuthFieldClearAction(onValueChange)) { Icon(Icons.Rounded.Close, contentDescription = l10n("Очистить")) } }
            }
            else -> null
        },
    )
}

@Composable
internal fun NorvaTorAuthButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}
