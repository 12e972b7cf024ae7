/*
 * Keeps the last login identifier in private shared preferences, trimmed and at most 254
 * characters long, and reads back an empty string when nothing is stored.
 */
package ru.norvator.app.ui

import android.content.Context

class NorvaTorLoginIdentifierStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        "norvator-login-identifier",
        Context.MODE_PRIVATE,
    )

    fun read(): String = preferences.getString(KEY_IDENTIFIER, null).orEmpty()

    fun save(identifier: String) {
        val trimmed = identifier.trim()
        // Blank or over-long input is ignored, so any earlier saved identifier stays unchanged.
        if (trimmed.isEmpty() || trimmed.length > MAX_IDENTIFIER_LENGTH) return
        preferences.edit().putString(KEY_IDENTIFIER, trimmed).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_IDENTIFIER).apply()
    }

    private companion object {
        const val KEY_IDENTIFIER = "identifier"
        const val MAX_IDENTIFIER_LENGTH = 254
    }
}
