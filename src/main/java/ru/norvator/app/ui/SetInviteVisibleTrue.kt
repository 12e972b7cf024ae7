/*
 * Zero-argument callback that sets the held Compose state to true; repeated calls change nothing.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class SetInviteVisibleTrue(
    private val inviteVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        inviteVisible.value = true
    }
}
