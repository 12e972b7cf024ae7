package ru.norvator.app.ui

/**
 * Replaces only email, which holds a phone number too; copy keeps every other field of the form unchanged.
 */
private class AlternateFourthFieldUpdateHandler(
    private val onUpdateAuth: ((AuthFormState) -> AuthFormState) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdateAuth { it.copy(email = value) }
    }
}
