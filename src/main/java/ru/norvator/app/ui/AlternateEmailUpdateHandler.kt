/*
 * Adapts a form updater into a text callback that replaces only email.
 */
package ru.norvator.app.ui

internal class AlternateEmailUpdateHandler(
    private val onUpdateAuth: ((AuthFormState) -> AuthFormState) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdateAuth { it.copy(email = value) }
    }
}
