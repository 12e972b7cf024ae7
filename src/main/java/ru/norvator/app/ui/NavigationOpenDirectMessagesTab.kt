package ru.norvator.app.ui

/**
 * The navigation's add-server action: shows the home hub and asks it to open the server dialog.
 */
internal class NavigationOpenDirectMessagesTab(
    private val onSelectDirectMessages: () -> Unit,
    private val homeVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val guildDialogRequest: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        homeVisible.value = true
        onSelectDirectMessages()
        guildDialogRequest.value += 1
    }
}
