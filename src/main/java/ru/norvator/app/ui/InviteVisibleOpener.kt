/*
 * Callback that sets the shared invite-visibility flag to true whenever it is called.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class InviteVisibleOpener(
    private val inviteVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        inviteVisible.value = true
    }
}
