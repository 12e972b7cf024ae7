/*
 * Click callback that only requests navigation to the InvitePreview screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class OpenInvitePreview(private val onNavigate: (DiscoruScreen) -> Unit) : () -> Unit {
    override fun invoke() {
        onNavigate(DiscoruScreen.InvitePreview)
    }
}
