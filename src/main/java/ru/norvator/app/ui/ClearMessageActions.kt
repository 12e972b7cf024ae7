/*
 * Clears the shared message-actions selection when invoked as a callback.
 */
package ru.norvator.app.ui

internal class ClearMessageActions(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() {
        state.messageActionsFor = null
    }
}
