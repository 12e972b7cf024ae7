/*
 * Holds every sign-in and sign-up form field, each text empty and consent unchecked by default.
 */
package ru.norvator.app.ui

data class AuthFormState(
    val email: String = "",
    val password: String = "",
    val username: String = "",
    val displayName: String = "",
    val dateOfBirth: String = "",
    val betaCode: String = "",
    val totpCode: String = "",
    val consent: Boolean = false
)
