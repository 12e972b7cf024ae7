/*
 * Opens the recipient's friend profile, or does nothing when recipientId is null.
 */
package ru.norvator.app.ui

private class RecipientProfileAction(
    private val recipientId: String?,
    private val onOpenFriendProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        recipientId?.let(onOpenFriendProfile)
    }
}
