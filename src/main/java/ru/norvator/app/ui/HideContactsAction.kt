/*
 * Sets the shared contacts visibility flag to false each time it is invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class HideContactsAction(
    private val contactsVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        contactsVisible.value = false
    }
}
