package ru.norvator.app.core

import android.content.Context
import android.content.SharedPreferences

/**
 * A SharedPreferences secret is only dropped from process memory once its encrypted value is committed to disk.
 * Values that could not be encrypted or committed are kept in memory for the current process instead.
 */
class NorvaTorSecurePreference(
    context: Context,
    private val prefs: SharedPreferences,
    private val namespace: String,
    private val field: String,
    private val legacyFields: Set<String>,
    private val cipher: NorvaTorSecretCipher = NorvaTorKeystoreCipher(),
) {
    /**
     * Binds the ciphertext to package, namespace and field, e.g. "pkg|ns|field".
     */
    private val purpose = "${context.packageName}|$namespace|$field"

    fun read(legacy: () -> String? = { null }): String? = synchronized(lock) {
        // A value kept only in memory takes precedence over anything on disk.
        memory[purpose] ?: prefs.getString(field, null).let { stored ->
            if (stored != null) {
                // An unreadable stored value is discarded rather than replaced by legacy data.
                try { cipher.decrypt(stored, purpose) } catch (e: Exception) { remove(); null }
            } else {
                // Legacy data is migrated through write, which also deletes the legacy fields.
                legacy()?.also(::write)
            }
        }
    }

    fun write(value: String): Any? = synchronized(lock) {
        val encrypted = runCatching { cipher.encrypt(value, purpose) }.getOrNull()
        prefs.edit().apply {
            legacyFields.forEach { remove(it) }
            // When encryption fails the old ciphertext is removed, so a stale secret is never read
            // back.
            if (encrypted == null) remove(field) else putString(field, encrypted)
        }.commit().let {
            if (encrypted != null && it) {
                memory.remove(purpose)
            } else {
                memory[purpose] = value
                Unit
            }
        }
    }

    fun remove() {
        synchronized(lock) {
            memory.remove(purpose)
            prefs.edit().remove(field).apply { legacyFields.forEach { remove(it) } }.commit()
        }
    }

    companion object {
        /**
         * Shared by all instances and keyed by purpose, so equal purposes share one cached value.
         */
        private val lock = Any()
        private val memory = mutableMapOf<String, String>()
    }
}
