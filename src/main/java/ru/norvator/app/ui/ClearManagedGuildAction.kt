/*
 * Resets the managed-guild id state it was given to null each time it is invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ClearManagedGuildAction(
    private val managedGuildId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        managedGuildId.value = null
    }
}
