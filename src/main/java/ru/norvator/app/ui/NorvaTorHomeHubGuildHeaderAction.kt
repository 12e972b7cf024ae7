/*
 * Callback behind the add button that prepares a fresh guild dialog before showing it.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorHomeHubGuildHeaderAction(
    private val actions: NorvaTorMobileActions,
    private val guildInput: MutableState<String>,
    private val guildDialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        guildInput.value = ""
        actions.clearChannelError.invoke()
        // Set last, after the input is emptied and the error is cleared, so the dialog opens with
        // no leftover text or error.
        guildDialog.value = "choose"
    }
}
