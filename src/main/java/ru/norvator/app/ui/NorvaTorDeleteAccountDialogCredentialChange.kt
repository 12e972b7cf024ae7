/*
 * Stores every new credential string in the shared state, serving as the text-change handler.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorDeleteAccountDialogCredentialChange(
    private val credential: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        credential.value = it
    }
}
