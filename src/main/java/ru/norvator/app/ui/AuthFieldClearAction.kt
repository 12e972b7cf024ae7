/*
 * Clears a field by sending an empty string to onValueChange.
 */
package ru.norvator.app.ui

class AuthFieldClearAction(
    private val onValueChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onValueChange("")
    }
}
