/*
 * Turns push data and gateway call updates into message notifications, call notifications and one
 * shared incoming-call state. enqueue filters a raw push by registration, session and target, and
 * applies call cancellations at once. All other events go to a network-constrained
 * NorvaTorPushEventWorker, with the event as JSON and the session key as owner. deliver re-checks
 * the session and expiry, verifies the event against the server and permission rules, and records
 * it in NorvaTorPushLedger before anything is shown. Every non-null value of incomingCall is set
 * inside a NorvaTorPushLedger.withCurrentSession block.
 */
package ru.norvator.app.push

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorNotificationPreferences
import ru.norvator.app.core.fetchPresenceSettings
import ru.norvator.app.core.parseMessage
import ru.norvator.app.notifications.NorvaTorNotifications

internal object NorvaTorPushDelivery {
    /**
     * Only this object writes the flow; observers get the read-only incomingCall view.
     */
    private val _incomingCall = MutableStateFlow<IncomingCall?>(null)
    val incomingCall: StateFlow<IncomingCall?> = _incomingCall.asStateFlow()

    data class IncomingCall(
        val sessionKey: String,
        val event: NorvaTorPushEvent,
        val channel: NorvaTorChannel,
    )

    /**
     * Volatile so a write on one thread is seen by deliver and gatewayCall running on other
     * threads. When true, message pushes are dropped and calls update only the flow, with no
     * native notification.
     */
    @Volatile
    var appVisible = false

    /**
     * Clears only the flow; the ledger and any shown notification are left as they are.
     */
    fun clearSession() {
        _incomingCall.value = null
    }

    fun enqueue(context: Context, data: Map<String, String>, highPriority: Boolean) {
        if (!NorvaTorPushRegistration.enabled(context)) return
        // A push that parse rejects is dropped silently.
        val event = NorvaTorPushEvent.parse(data) ?: return
        val session = NorvaTorPushSession.current(context)
        if (session == null || !belongsToCurrentApp(event, session)) return
        // Cancellations skip the worker and need no network. Visible state is cleared only when
        // the ledger accepts the cancellation.
        if (event.type == "call_cancel") {
            if (NorvaTorPushLedger.applyCall(context, session, event)) {
                clearCancelledCall(context, session, event)
            }
            return
        }
        // The owner key is passed so the worker can tie the event back to the session that
        // received it.
        val input = workDataOf(
            "event" to JSONObject(event.data()).toString(),
            "owner" to session.key,
        )
        val request = OneTimeWorkRequestBuilder<NorvaTorPushEventWorker>()
            .setInputData(input)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
        // Expedited work is only requested on Android 12 and later. When the expedited quota is
        // used up, the request runs as ordinary work instead of being dropped.
        if (highPriority && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        WorkManager.getInstance(context).enqueue(request.build())
    }

    /**
     * The target is fixed to this app id and the production environment; accepts also gets the
     * session's user id.
     */
    fun belongsToCurrentApp(event: NorvaTorPushEvent, session: NorvaTorPushSession): Boolean =
        NorvaTorPushTarget("ru.norvator.app", "production").accepts(event, session.userId)

    /**
     * Returns false for the user's own actions and while presence status is "dnd". With a null
     * actor there is nobody to check for a block, so it returns true. Presence is fetched before
     * relationships, so the second request is skipped when the first already denies.
     */
    private suspend fun permitted(
        api: NorvaTorApi,
        session: NorvaTorPushSession,
        actorId: String?,
    ): Boolean {
        if (actorId == session.userId) return false
        val settings = api.fetchPresenceSettings(session.token)
        if (settings.status == "dnd") return false
        if (actorId == null) return true
        return api.fetchRelationships(session.token).none { it.userId == actorId && it.isBlocked }
    }

    suspend fun deliver(context: Context, session: NorvaTorPushSession, event: NorvaTorPushEvent) {
        // deliver can run long after enqueue, so the session and target are checked again here.
        if (!session.isCurrent(context) || !belongsToCurrentApp(event, session)) return
        if (event.type == "call_cancel") {
            if (NorvaTorPushLedger.applyCall(context, session, event)) {
                clearCancelledCall(context, session, event)
            }
            return
        }
        // An event whose expiresAt equals the current time already counts as expired.
        if (event.expiresAt <= System.currentTimeMillis()) return
        val api = NorvaTorApi()
        if (event.type == "message") {
            // Message pushes are not shown while the app is visible.
            if (appVisible) return
            // The message is fetched from the server rather than taken from the push payload.
            val messageData = api.requestObject(
                "/channels/${event.channelId}/messages/${event.messageId}",
                method = "GET",
                token = session.token,
            )
            // Messages carrying flag 0x1000 produce no notification.
            if (messageData.optLong("flags") and 0x1000L != 0L) return
            val bootstrap = api.bootstrap()
            val message = parseMessage(messageData, bootstrap, session.userId)
            // The server's message must match the push in id and channel, and in author whenever
            // the push names an actor.
            if (
                message.id != event.messageId ||
                message.channelId != event.channelId ||
                event.actorId != null && message.author.id != event.actorId
            ) return
            if (!permitted(api, session, message.author.id)) return
            val channel = api.fetchChannel(session.token, event.channelId)
            // A push and a channel that both lack a guild pass, because null equals null.
            if (event.guildId != channel.guildId) return
            // guild_id is added so the preference check can read it; JSONObject.NULL keeps the key
            // present when there is no guild.
            messageData.put("guild_id", channel.guildId ?: JSONObject.NULL)
            // Preferences can only veto once they are loaded; if they are not ready, the
            // notification goes ahead.
            if (
                NorvaTorNotificationPreferences.isReady(session.token) &&
                !NorvaTorNotificationPreferences.shouldNotify(
                    session.token,
                    messageData,
                    session.userId,
                )
            ) return
            // Checked again after the network round trips, because the session may have changed or
            // the event expired in the meantime.
            if (!session.isCurrent(context) || event.expiresAt <= System.currentTimeMillis()) return
            if (appVisible) return
            // The notification appears only when the ledger claim for this channel and message id
            // returns true.
            if (NorvaTorPushLedger.claimMessage(context, session, event.channelId, event.messageId)) {
                NorvaTorNotifications.message(context, message, channel, event.guildId, session)
            }
            return
        }
        // Every type other than "message" and "call_cancel" is handled as a call; a null from
        // validateCall ends delivery.
        val channel = validateCall(api, session, event) ?: return
        if (!permitted(api, session, event.actorId)) return
        if (!session.isCurrent(context) || event.expiresAt <= System.currentTimeMillis()) return
        // The ledger update and the flow change run under the same session guard. The flow is set
        // even while the app is visible.
        NorvaTorPushLedger.withCurrentSession(context, session) {
            if (!NorvaTorPushLedger.applyCall(context, session, event)) {
                return@withCurrentSession
            }
            _incomingCall.value = IncomingCall(session.key, event, channel)
            if (!appVisible) {
                NorvaTorNotifications.nativeIncomingCall(context, channel, session, event)
            }
        }
    }

    /**
     * Accepts a call only if the server's call state matches the push exactly: message and channel
     * ids, membership in the ringing list, and this user's version, expiry and actor. Any missing
     * object or mismatch gives null, and only channels of type 1 or 3 are returned.
     */
    suspend fun validateCall(
        api: NorvaTorApi,
        session: NorvaTorPushSession,
        event: NorvaTorPushEvent,
    ): NorvaTorChannel? {
        if (event.expiresAt <= System.currentTimeMillis()) return null
        val active = api.requestObject(
            "/channels/${event.channelId}/call/state",
            method = "GET",
            token = session.token,
        )
        if (
            active.optString("message_id") != event.messageId ||
            active.optString("channel_id") != event.channelId
        ) return null
        val ringing = active.optJSONArray("ringing") ?: return null
        if ((0 until ringing.length()).none { ringing.optString(it) == session.userId }) return null
        val versions = active.optJSONObject("ringing_versions") ?: return null
        // A missing key reads as 0 through optLong.
        if (versions.optLong(session.userId) != event.version) return null
        val expirations = active.optJSONObject("ringing_expires_at") ?: return null
        if (
            expirations.optLong(session.userId) != event.expiresAt ||
            event.actorId == null
        ) return null
        val actors = active.optJSONObject("ringing_actors") ?: return null
        if (actors.optString(session.userId) != event.actorId) return null
        val channel = api.fetchChannel(session.token, event.channelId)
        return channel.takeIf { it.type == 1 || it.type == 3 }
    }

    /**
     * Re-validates with the server and permission rules without touching the ledger. It
     * republishes the call only if the ledger's active call for this event id has the same
     * version, and it never posts a native notification.
     */
    suspend fun showExistingCall(context: Context, session: NorvaTorPushSession, event: NorvaTorPushEvent): Boolean {
        val api = NorvaTorApi()
        val channel = validateCall(api, session, event) ?: return false
        if (!permitted(api, session, event.actorId)) return false
        var displayed = false
        NorvaTorPushLedger.withCurrentSession(context, session) {
            // Only the first element of the pair returned by activeCall is used.
            val active = NorvaTorPushLedger.activeCall(context, session, event.eventId)?.first ?: return@withCurrentSession
            if (active.version == event.version) {
                _incomingCall.value = IncomingCall(session.key, event, channel)
                displayed = true
            }
        }
        return displayed
    }

    /**
     * Applies a gateway call update to the local call state.
     *
     * Returns true when the local invitation is ringing, false when it is not,
     * and null when the payload lacks the message, version or actor data.
     */
    fun gatewayCall(
        context: Context,
        payload: JSONObject,
        currentUserId: String?,
        channel: NorvaTorChannel?,
        eligible: Boolean,
    ): Boolean? {
        val session = NorvaTorPushSession.current(context)
        // A session that is missing or belongs to another user gives false, not null.
        if (session == null || session.userId != currentUserId) return false
        val channelId = payload.optString("channel_id").takeIf(String::isNotBlank) ?: return false
        // A blank id or the literal string "null" means the payload cannot be used, so the result
        // is null.
        val messageId = payload.optString("message_id").takeIf { it.isNotBlank() && it != "null" } ?: return null
        val ringing = payload.optJSONArray("ringing") ?: JSONArray()
        // A missing ringing array counts as not invited.
        val invited = (0 until ringing.length()).any { ringing.optString(it) == session.userId }
        val version: Long
        val expiresAt: Long
        if (invited) {
            // A missing map falls back to 0, and so does a missing key through optLong.
            version = payload.optJSONObject("ringing_versions")?.optLong(session.userId) ?: 0
            expiresAt = payload.optJSONObject("ringing_expires_at")?.optLong(session.userId) ?: 0
        } else {
            // Without ringing data the deadline is derived from the push version.
            version = payload.optLong("push_version", 0)
            // For example, push_version 1000 gives expiresAt 31000.
            expiresAt = version + 30_000
        }
        // A version of 0 or below, as produced by missing data, gives null.
        if (version <= 0) return null
        if (invited && expiresAt <= 0) return false
        val actorId = payload.optJSONObject("ringing_actors")
            ?.optString(session.userId)
            ?.takeIf { it.isNotBlank() }
        // An actor is required only for an invitation.
        if (invited && actorId == null) return null
        // An invited but ineligible user gets a cancellation. The event id "call:<messageId>" is
        // the same key activeCall is queried with below.
        val result = NorvaTorPushEvent(
            type = if (invited && eligible) "call_invite" else "call_cancel",
            eventId = "call:$messageId",
            recipientId = session.userId,
            channelId = channelId,
            messageId = messageId,
            guildId = null,
            actorId = actorId,
            version = version,
            expiresAt = expiresAt,
            environment = "production",
            appId = "ru.norvator.app",
        )
        var ringingNow = false
        NorvaTorPushLedger.withCurrentSession(context, session) {
            if (NorvaTorPushLedger.applyCall(context, session, result)) {
                if (result.type == "call_cancel") {
                    clearCancelledCall(context, session, result)
                } else if (!appVisible && channel != null) {
                    NorvaTorNotifications.nativeIncomingCall(context, channel, session, result)
                }
            }
            // The ledger's active call is read back after the update, so if the ledger holds
            // another version, ringingNow is false.
            val active = NorvaTorPushLedger.activeCall(context, session, result.eventId)?.first
            ringingNow = result.type == "call_invite" && active?.version == version
            // active is non-null here, because ringingNow requires its version to equal a positive
            // version. The flow receives the ledger's event and only changes when it differs.
            if (ringingNow && channel != null && _incomingCall.value?.event != active) {
                _incomingCall.value = IncomingCall(session.key, active!!, channel)
            }
        }
        return ringingNow
    }

    /**
     * Clears the flow if it holds the same event id at a version no newer than the cancellation.
     * The channel's call notification is cleared only when the ledger has no active call there, or
     * that call is this event at a version no newer than the cancellation. A newer call in the
     * same channel therefore keeps its notification.
     */
    internal fun clearCancelledCall(
        context: Context,
        session: NorvaTorPushSession,
        event: NorvaTorPushEvent,
    ) {
        NorvaTorPushLedger.withCurrentSession(context, session) {
            _incomingCall.value?.takeIf {
                it.event.eventId == event.eventId && it.event.version <= event.version
            }?.let { _incomingCall.value = null }
            val active = NorvaTorPushLedger.activeCallForChannel(context, event.channelId)
            // && binds tighter than ||, so the right side is the same-event, not-newer check.
            if (active == null || active.eventId == event.eventId && active.version <= event.version) {
                NorvaTorNotifications.clearCall(context, event.channelId)
            }
        }
    }

    fun dismissLocalCall(context: Context, session: NorvaTorPushSession, event: NorvaTorPushEvent) {
        // The copy keeps the same event id and version, so the ledger treats it like a remote
        // cancellation of this exact call.
        val cancellation = event.copy(type = "call_cancel")
        if (NorvaTorPushLedger.applyCall(context, session, cancellation)) {
            clearCancelledCall(context, session, cancellation)
        }
    }
}
