/*
 * Sets homeVisible true before delegating to the direct-messages selection callback.
 */
package ru.norvator.app.ui

internal class WorkspaceOpenDirectMessages(
    private val onSelectDirectMessages: () -> Unit,
    private val homeVisible: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        homeVisible.value = true
        onSelectDirectMessages()
    }
}
