/*
 * Picks the SMS button's text from the sent flag, switching to the repeat-request wording once a
 * code has been sent.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.NorvaTorDeleteAccountDialogSmsButtonLabel(
    smsCodeSent: MutableState<Boolean>,
) {
    Text(tr(if (smsCodeSent.value) "Получить SMS-код повторно" else "Получить код в SMS"))
}
