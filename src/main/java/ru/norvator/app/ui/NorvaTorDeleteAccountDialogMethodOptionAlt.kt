/*
 * Sets the method to this option's value and empties the credential typed so far, like the other
 * option.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorDeleteAccountDialogMethodOptionAlt(
    private val value: String,
    private val method: MutableState<String>,
    private val credential: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        method.value = value
        credential.value = ""
    }
}
