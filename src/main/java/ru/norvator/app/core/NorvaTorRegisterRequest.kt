/*
 * Holds the registration form fields, where betaCode alone may be null.
 */
package ru.norvator.app.core

data class NorvaTorRegisterRequest(
    val email: String,
    val username: String,
    val globalName: String,
    val password: String,
    val dateOfBirth: String,
    val betaCode: String?,
    val consent: Boolean
)
