/*
 * Reads the stored pending revocations string from registration preferences, or null.
 */
package ru.norvator.app.push

import android.content.Context

private class NorvaTorPushRegistrationPendingRevocationsRaw(private val context: Context) : () -> String? {
    override fun invoke(): String? = NorvaTorPushRegistration.prefs(context).getString("revocations", null)
}
