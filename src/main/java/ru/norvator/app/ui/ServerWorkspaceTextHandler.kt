/*
 * String callback that ignores the text it receives and returns Unit.
 */
package ru.norvator.app.ui

private object ServerWorkspaceTextHandler : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
