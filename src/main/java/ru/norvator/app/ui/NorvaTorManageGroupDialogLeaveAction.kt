/*
 * Runs when leaving the group is confirmed in the manage dialog. It first hides the confirmation,
 * then either dismisses the dialog (no token, or a token different from the stored one) or marks
 * the dialog busy, clears the old error and launches NorvaTorManageGroupDialogLeave in scope with
 * the same shared states.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorSessionStore

internal class NorvaTorManageGroupDialogLeaveAction(
    private val token: String?,
    private val sessions: NorvaTorSessionStore,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val confirmLeave: MutableState<Boolean>,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: NorvaTorApi,
    private val onLeft: (String) -> Unit,
    private val channel: MutableState<NorvaTorChannel>
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
        // A repeat tap during a running leave only hides the confirmation.
        if (working.value) return
        val s = token
        // Only leave while the session that opened the dialog is still the active one
        if (s == null || s != sessions.readToken()) {
            onDismiss()
            return
        }
        // Set before launching, so a tap that arrives before the coroutine starts is already
        // rejected above.
        working.value = true
        error.value = null
        scope.launch(block = NorvaTorManageGroupDialogLeave(api, s, sessions, onLeft, onDismiss, channel, error, working))
    }
}
