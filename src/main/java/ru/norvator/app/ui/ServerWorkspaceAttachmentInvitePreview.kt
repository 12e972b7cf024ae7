/*
 * Clears the attachment sheet flag on the shared state, then calls onNavigate with the invite
 * preview screen.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

private class ServerWorkspaceAttachmentInvitePreview(
    private val state: DiscoruAppState,
    private val onNavigate: (DiscoruScreen) -> Unit,
) : () -> Unit {
    override fun invoke() {
        state.attachmentSheetOpen = false
        onNavigate(DiscoruScreen.InvitePreview)
    }
}
