/*
 * Sets the shared serverMenuOpen flag to true; nothing here resets it.
 */
package ru.norvator.app.ui

internal class OpenServerMenu(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() {
        state.serverMenuOpen = true
    }
}
