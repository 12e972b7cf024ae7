/*
 * Sets the shared create-group visibility flag to false each time it is invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class HideCreateGroupAction(
    private val createGroupVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        createGroupVisible.value = false
    }
}
