/*
 * Text-change callback that ignores the string it receives and returns Unit.
 */
package ru.norvator.app.ui

internal object ThreadScreenTextInput : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
