/*
 * Requests an SMS code in a coroutine, holding the busy flag for the duration and clearing any
 * earlier error. The sent flag is set only after the request returns normally. It is never reset
 * here, so it stays true after a later failed resend.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NorvaTorDeleteAccountDialogSendSmsClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val onRequestSmsCode: suspend () -> Unit,
    private val smsCodeSent: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        busy.value = true
        errorText.value = null
        scope.launch {
            try {
                onRequestSmsCode()
                smsCodeSent.value = true
            } catch (error: Exception) {
                // Cancellation is rethrown rather than shown as an error.
                if (error is CancellationException) throw error
                errorText.value = error.message ?: l10n("Не удалось отправить код SMS.")
            } finally {
                busy.value = false
            }
        }
    }
}
