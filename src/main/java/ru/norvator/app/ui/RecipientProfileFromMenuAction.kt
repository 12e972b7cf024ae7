/*
 * Passes recipientId to the profile callback, and skips the call entirely when it is null.
 */
package ru.norvator.app.ui

private class RecipientProfileFromMenuAction(
    private val recipientId: String?,
    private val onOpenFriendProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        recipientId?.let(onOpenFriendProfile)
    }
}
