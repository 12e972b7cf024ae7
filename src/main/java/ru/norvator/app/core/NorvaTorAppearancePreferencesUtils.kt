/*
 * Cleans hex colors for appearance preferences and derives a per-user key as the SHA-256 of the
 * trimmed id, written as 64 lowercase hex characters.
 */
@file:JvmName("NorvaTorAppearancePreferencesKt")

package ru.norvator.app.core

import java.security.MessageDigest

fun norvaTorNormalizeHex(value: String?): String? {
    val clean = value?.trim()?.removePrefix("#") ?: return null
    return if (clean.matches(Regex("[0-9a-fA-F]{6}"))) {
        "#${clean.uppercase()}"
    } else {
        null
    }
}

fun norvaTorAppearanceOwnerKey(userId: String?): String {
    // Null or blank ids all share the fixed key "guest".
    val clean = userId?.trim()?.takeIf { it.isNotEmpty() } ?: return "guest"
    return MessageDigest.getInstance("SHA-256")
        .digest(clean.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
