/*
 * Flips the shared Boolean state on each call, so repeated calls alternate its value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

class PasswordVisibilityToggleAction(
    private val passwordVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
