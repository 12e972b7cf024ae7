/*
 * Callback that dismisses a pending member-removal confirmation by clearing the recipient held in
 * the shared state.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorChannelRecipient

internal class NorvaTorManageGroupDialogCancelRemove(
    private val confirmRemoveDelegate: MutableState<NorvaTorChannelRecipient?>,
) : () -> Unit {
    override fun invoke(): Unit {
        confirmRemoveDelegate.value = null
    }
}
