package ru.norvator.app.push

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.notifications.NorvaTorNotifications
import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * Registers this device's FCM token with the server for the signed-in session and revokes it when
 * that session ends. The network side runs in NorvaTorPushRegistrationWorker.
 */
object NorvaTorPushRegistration {
    private val target = NorvaTorPushTarget("ru.norvator.app", "production")
    private val lock = Any()

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("norvator-push-registration", Context.MODE_PRIVATE)

    /**
     * NorvaTorFirebaseTransport still carries the YOUR_… placeholder Firebase project; until real
     * values replace them, Firebase is not started.
     */
    fun configured(): Boolean = false

    /**
     * Push is on while the server's bootstrap, as last seen by synchronize, offers native push to
     * this app and environment.
     */
    fun enabled(context: Context): Boolean =
        target.supported && prefs(context).getBoolean("enabled", false)

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        NorvaTorFirebaseTransport.configure(appContext, enabled(appContext))
        schedule(appContext)
    }

    fun setStatus(context: Context, text: String?) {
        prefs(context).edit().putString("status", text).apply()
    }

    fun onToken(context: Context, token: String) {
        if (token.isBlank()) return
        synchronized(lock) {
            val preferences = prefs(context)
            val registered = preferences.getString("registered_token", null)
            // A rotated token replaces the old one on the server, so the old one is revoked.
            if (registered != null && registered != token) {
                NorvaTorPushSession.current(context)
                    ?.takeIf { it.key == preferences.getString("registered_owner", null) }
                    ?.let { queueRevocation(context, it.token, registered) }
                preferences.edit().remove("registered_owner").remove("registered_token").commit()
            }
            preferences.edit().putString("token", token).commit()
        }
        schedule(context)
    }

    /**
     * Called by NorvaTorSessionStore after sign-in, sign-out or an account switch, with the
     * session that ended.
     */
    fun sessionChanged(context: Context, previousToken: String?, previousUserId: String?) {
        synchronized(lock) {
            val preferences = prefs(context)
            val registered = preferences.getString("registered_token", null)
            if (
                registered != null && previousToken != null && previousUserId != null &&
                preferences.getString("registered_owner", null) ==
                NorvaTorPushSession(previousToken, previousUserId).key
            ) {
                queueRevocation(context, previousToken, registered)
            }
            preferences.edit().remove("registered_owner").remove("registered_token").commit()
        }
        // Nothing of the ended session stays shown or remembered.
        NorvaTorPushDelivery.clearSession()
        NorvaTorPushLedger.clear(context)
        runCatching { NorvaTorNotifications.clearAll(context) }
        schedule(context)
    }

    /**
     * Sends pending revocations, then registers the token for the current session. False asks the
     * worker to try again later.
     */
    suspend fun synchronize(context: Context): Boolean {
        val api = NorvaTorApi()
        revokePending(context, api)
        val bootstrap = api.bootstrap()
        // The fallback bootstrap knows nothing of push, so the last answer is kept and retried.
        if (!bootstrap.nativePushCapabilityKnown) return false
        prefs(context).edit().putBoolean("enabled", bootstrap.nativePushEnabled).commit()
        val enabled = enabled(context)
        NorvaTorFirebaseTransport.configure(context, enabled)
        val session = NorvaTorPushSession.current(context) ?: return true
        val preferences = prefs(context)
        val token = preferences.getString("token", null) ?: return true
        if (!enabled) {
            // Push turned off by the server: this session's registration goes too.
            synchronized(lock) {
                if (preferences.getString("registered_owner", null) == session.key) {
                    queueRevocation(context, session.token, token)
                    preferences.edit().remove("registered_owner").remove("registered_token").commit()
                }
            }
            revokePending(context, api)
            return true
        }
        if (
            preferences.getString("registered_owner", null) == session.key &&
            preferences.getString("registered_token", null) == token
        ) return true
        api.registerPushDevice(session.token, device(token))
        synchronized(lock) {
            // A session that ended while the request was out must not stay registered.
            if (session.isCurrent(context) && preferences.getString("token", null) == token) {
                preferences.edit()
                    .putString("registered_owner", session.key)
                    .putString("registered_token", token)
                    .commit()
            } else {
                queueRevocation(context, session.token, token)
            }
        }
        setStatus(context, null)
        revokePending(context, api)
        return true
    }

    private fun device(token: String): JSONObject = JSONObject()
        .put("token", token)
        .put("provider", "fcm")
        .put("app_id", target.appId)
        .put("environment", target.environment)

    /**
     * Pending revocations are kept in prefs, so one that could not reach the server survives a
     * restart.
     */
    private fun pending(context: Context): JSONArray =
        prefs(context).getString("revocations", null)
            ?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    private fun queueRevocation(context: Context, sessionToken: String, deviceToken: String) {
        val entries = pending(context)
        entries.put(JSONObject().put("session", sessionToken).put("device", deviceToken))
        prefs(context).edit().putString("revocations", entries.toString()).commit()
    }

    private fun dropRevocation(context: Context, entry: JSONObject) {
        synchronized(lock) {
            val entries = pending(context)
            val kept = JSONArray()
            for (index in 0 until entries.length()) {
                val item = entries.optJSONObject(index) ?: continue
                if (item.toString() != entry.toString()) kept.put(item)
            }
            prefs(context).edit().apply {
                if (kept.length() == 0) remove("revocations") else putString("revocations", kept.toString())
            }.commit()
        }
    }

    /**
     * A failure other than a final rejection is thrown, so the revocation stays queued and the
     * worker retries.
     */
    private suspend fun revokePending(context: Context, api: NorvaTorApi) {
        val entries = synchronized(lock) { pending(context) }
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            try {
                api.revokePushDevice(entry.optString("session"), device(entry.optString("device")))
            } catch (error: NorvaTorApiException) {
                // A session the server no longer accepts has no devices left to revoke.
                if (error.statusCode !in setOf(400, 401, 403, 404)) throw error
            }
            dropRevocation(context, entry)
        }
    }

    private fun schedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<NorvaTorPushRegistrationWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // WorkManager is started by androidx.startup's provider; where that hasn't run (a test
        // host creates providers after the Application), nothing is scheduled.
        val workManager = runCatching { WorkManager.getInstance(context.applicationContext) }
            .onFailure { NorvaTorCrashReporter.log("push", "WorkManager unavailable: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return
        // REPLACE restarts a running pass, which then reads the latest session and token.
        workManager.enqueueUniqueWork(
            "norvator-push-registration",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
