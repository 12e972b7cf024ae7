/*
 * Holds a call notification's version, cancellation flag and expiry time as an immutable value.
 */
package ru.norvator.app.push

data class NorvaTorCallNotificationRecord(
    val version: Long,
    val cancelled: Boolean,
    val expiresAt: Long,
)
