/*
 * Callback that takes a string, ignores it and returns Unit.
 */
package ru.norvator.app.ui

private object ScreenShareStartTextHandler : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
