/*
 * Closes the attachment sheet by clearing its flag on the shared app state.
 */
package ru.norvator.app.ui

private class ServerWorkspaceAttachmentClose2(
    private val state: DiscoruAppState,
) : () -> Unit {
    override fun invoke() {
        state.attachmentSheetOpen = false
    }
}
