/*
 * Parameterless callback singleton whose invoke performs no action when called.
 */
package ru.norvator.app.ui

internal object ConversationWorkspaceCallbackFive : () -> Unit {
    override fun invoke() {
    }
}
