/*
 * Click callback that only requests navigation to the ServerSettings screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class OpenServerSettings(private val onNavigate: (DiscoruScreen) -> Unit) : () -> Unit {
    override fun invoke() {
        onNavigate(DiscoruScreen.ServerSettings)
    }
}
