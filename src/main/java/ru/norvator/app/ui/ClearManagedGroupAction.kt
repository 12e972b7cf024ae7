/*
 * Resets the managed-group id state it was given to null each time it is invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ClearManagedGroupAction(
    private val managedGroupId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        managedGroupId.value = null
    }
}
