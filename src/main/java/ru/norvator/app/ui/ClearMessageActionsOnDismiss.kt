/*
 * Dismiss callback that resets the shared messageActionsFor field to null.
 */
package ru.norvator.app.ui

internal class ClearMessageActionsOnDismiss(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() {
        state.messageActionsFor = null
    }
}
