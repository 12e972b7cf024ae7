/*
 * Clears the shared confirmation state by setting it to null whenever invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ClearConfirmationAction(
    private val confirmation: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        confirmation.value = null
    }
}
