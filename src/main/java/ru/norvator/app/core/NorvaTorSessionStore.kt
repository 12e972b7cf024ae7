/*
 * Persists the session token and user id as one JSON string in an encrypted preference. Old plain
 * "token" and "user_id" keys are read once and then migrated. Saving a different session, or
 * clearing it, deletes exported files from the cache and tells push registration which session was
 * left.
 */
package ru.norvator.app.core

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONObject
import ru.norvator.app.push.NorvaTorPushRegistration

class NorvaTorSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("norvator-session", Context.MODE_PRIVATE)
    private val secret = NorvaTorSecurePreference(appContext, prefs, "norvator-session", "session_encrypted_v1", setOf("token", "user_id"))

    /**
     * The legacy JSON is built only when both old keys are present. secret.read then encrypts it
     * and removes the old keys. Stored text that is not valid JSON reads as no session.
     */
    private fun read(): JSONObject? = secret.read {
        val token = prefs.getString("token", null)
        val userId = prefs.getString("user_id", null)
        if (token.isNullOrBlank() || userId.isNullOrBlank()) null else JSONObject().put("token", token).put("user_id", userId).toString()
    }?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun readToken(): String? = read()?.optString("token")?.takeIf { it.isNotBlank() }
    fun readUserId(): String? = read()?.optString("user_id")?.takeIf { it.isNotBlank() }

    fun save(token: String, userId: String) {
        val previousToken = readToken()
        val previousUserId = readUserId()
        require(token.isNotBlank() && userId.isNotBlank())
        // The cache is cleared only when the token or user id differs, before the new secret is
        // written. Saving the same pair twice clears nothing and sends no push notice.
        if (previousToken != token || previousUserId != userId) clearPrivateMediaCache()
        secret.write(JSONObject().put("token", token).put("user_id", userId).toString())
        if (previousToken != token || previousUserId != userId) {
            NorvaTorPushRegistration.sessionChanged(appContext, previousToken, previousUserId)
        }
    }

    fun clear() {
        val previousToken = readToken()
        val previousUserId = readUserId()
        secret.remove()
        clearPrivateMediaCache()
        // Called even when no session existed, in which case both previous values are null.
        NorvaTorPushRegistration.sessionChanged(appContext, previousToken, previousUserId)
    }

    private fun clearPrivateMediaCache() {
        // listFiles gives null for a missing directory, so nothing happens then. Only top-level
        // files are deleted, not subdirectories.
        File(appContext.cacheDir, "file-exports").listFiles()
            ?.filter { it.isFile }
            ?.forEach { it.delete() }
    }
}
