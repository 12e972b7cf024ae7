/*
 * Callable that closes the leave confirmation by setting the shared confirmLeave state to false,
 * with no other effect.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorManageGroupDialogCancelLeave(
    private val confirmLeave: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmLeave.value = false
    }
}
