/*
 * Sets homeVisible true first, then closes the DM conversation, so home shows again.
 */
package ru.norvator.app.ui

internal class WorkspaceCloseDmConversation(
    private val onCloseDmConversation: () -> Unit,
    private val homeVisible: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        homeVisible.value = true
        onCloseDmConversation()
    }
}
