/*
 * Clears the message-actions selection, then navigates to the Thread screen; the cleared message
 * is not passed along.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class OpenMessageThread(private val state: DiscoruAppState, private val onNavigate: (DiscoruScreen) -> Unit) : () -> Unit {
    override fun invoke() {
        state.messageActionsFor = null
        onNavigate(DiscoruScreen.Thread)
    }
}
