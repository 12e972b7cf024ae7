/*
 * Closes the attachment sheet by passing false to its toggle callback.
 */
package ru.norvator.app.ui

internal class AttachmentSheetDismissAction(
    private val onToggleAttachmentSheet: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onToggleAttachmentSheet(false)
    }
}
