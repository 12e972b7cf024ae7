/*
 * Holds a user's profile and derives the name and handle to display.
 */
package ru.norvator.app.core

data class NorvaTorUser(
    val id: String,
    val username: String,
    val discriminator: String,
    val globalName: String?,
    val avatarUrl: String?,
    val bannerUrl: String?,
    val accentColor: Int?,
    val email: String?,
    val bio: String?,
) {
    val displayName: String
        get() = globalName?.takeIf { it.isNotBlank() } ?: username

    /**
     * A discriminator of "0" drops the tag, so "ann" with "0" gives "ann" and with "1234" gives
     * "ann#1234".
     */
    val handle: String
        get() = if (discriminator == "0") {
            username
        } else {
            "$username#$discriminator"
        }
}
