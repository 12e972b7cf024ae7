/*
 * A login either yields a token and user id, or an MFA ticket with flags for the second factors
 * offered.
 */
package ru.norvator.app.core

sealed interface NorvaTorLoginResult {
    data class Success(val token: String, val userId: String) : NorvaTorLoginResult
    data class MfaRequired(
        val ticket: String,
        val totp: Boolean,
        val sms: Boolean,
        val webauthn: Boolean,
    ) : NorvaTorLoginResult
}
