/*
 * Pairs a push token with a user id and checks that pair against the values held by
 * NorvaTorSessionStore; current rebuilds the stored pair and isCurrent compares both fields
 * against it.
 */
package ru.norvator.app.push

import android.content.Context
import java.security.MessageDigest
import ru.norvator.app.core.NorvaTorSessionStore

data class NorvaTorPushSession(
    val token: String,
    val userId: String,
) {
    // Hex-encoded SHA-256 of "userId:token"
    val key: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest("$userId:$token".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun isCurrent(context: Context): Boolean {
        val current = current(context)
        return current != null && current.token == token && current.userId == userId
    }

    companion object {
        fun current(context: Context): NorvaTorPushSession? {
            val sessions = NorvaTorSessionStore(context)
            // A null or blank token, or a null or blank user id, makes the result null; a new
            // NorvaTorSessionStore is created on each call.
            return (sessions.readToken() ?: return null)
                .takeIf { it.isNotBlank() }
                ?.let { token ->
                    val userId = sessions.readUserId()?.takeIf { it.isNotBlank() } ?: return null
                    NorvaTorPushSession(token, userId)
                }
        }
    }
}
