/*
 * Runs account deletion in a coroutine when the delete action fires, marking the dialog busy and
 * clearing any old error first. The chosen method decides which of the three arguments are
 * non-null. The dialog is dismissed only if deletion returns normally; a thrown exception's
 * message, or a fallback text, is shown instead.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NorvaTorDeleteAccountDialogDeleteClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val onDelete: suspend (String?, String?, String?) -> Unit,
    private val onDismiss: () -> Unit,
    private val credential: MutableState<String>,
    private val method: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        busy.value = true
        errorText.value = null
        scope.launch {
            try {
                // The password method sends only the password; any other method sends its name and credential.
                val password = credential.value.takeIf { method.value == "password" }
                val verificationMethod = method.value.takeIf { it != "password" }
                val verificationCredential = credential.value.takeIf { method.value != "password" }
                onDelete(password, verificationMethod, verificationCredential)
                onDismiss()
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled scope stops rather than being shown as
                // an error.
                if (error is CancellationException) throw error
                errorText.value = error.message ?: l10n("Не удалось удалить аккаунт.")
            } finally {
                // Runs after success, failure and cancellation alike, so busy never stays true.
                busy.value = false
            }
        }
    }
}
