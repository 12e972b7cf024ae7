/*
 * Selects this option's method and clears the credential, so text typed for the previous method is
 * not carried over.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorDeleteAccountDialogMethodOption(
    private val value: String,
    private val method: MutableState<String>,
    private val credential: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        method.value = value
        credential.value = ""
    }
}
