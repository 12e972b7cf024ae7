/*
 * Callback that asks for the leave-group confirmation by setting the shared leave flag to true.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorManageGroupDialogConfirmLeave(
    private val confirmLeaveDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        confirmLeaveDelegate.value = true
    }
}
