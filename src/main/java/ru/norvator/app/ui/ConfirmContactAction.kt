/*
 * When invoked, dismisses the pending confirmation first, then sends the stored relationship
 * action for the stored user id.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ConfirmContactAction(
    private val actions: NorvaTorSocialActions,
    private val userId: String,
    private val action: String,
    private val confirmation: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        confirmation.value = null
        actions.relationship(userId, action)
    }
}
