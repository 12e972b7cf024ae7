/*
 * Keeps a per-session JSON ledger in private shared preferences that deduplicates push messages
 * and tracks call notifications. Every public method is synchronized on the object. Each reads the
 * ledger only when the stored owner equals the session key, changes it, and writes it back only
 * while that session is still current. A ledger left by another session is therefore replaced, not
 * merged. claimMessage checks per-channel read marks that acknowledge advances, and applyCall
 * stores call records and channel versions that activeCall and activeCallForChannel read back.
 */
package ru.norvator.app.push

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

object NorvaTorPushLedger {
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("norvator-push-notifications", Context.MODE_PRIVATE)

    private fun load(context: Context, session: NorvaTorPushSession): JSONObject {
        val preferences = prefs(context)
        // An owner mismatch or unparsable stored text yields an empty object, and nothing is
        // written until save.
        return if (preferences.getString("owner", null) == session.key) runCatching {
            JSONObject(preferences.getString("ledger", "{}")!!)
        }.getOrDefault(JSONObject()) else JSONObject()
    }

    private fun save(context: Context, session: NorvaTorPushSession, json: JSONObject) {
        // Skipping the write for a stale session keeps it from overwriting a newer session's
        // ledger; commit writes synchronously while the lock is held.
        if (session.isCurrent(context)) {
            prefs(context)
                .edit()
                .putString("owner", session.key)
                .putString("ledger", json.toString())
                .commit()
        }
    }

    @Synchronized
    fun clear(context: Context) {
        // Removes the owner too, so the next load for any session starts empty.
        prefs(context).edit().clear().commit()
    }

    /**
     * The action runs under the object lock, so no other ledger method can interleave with it.
     */
    @Synchronized
    fun withCurrentSession(context: Context, session: NorvaTorPushSession, action: () -> Unit): Boolean =
        session.isCurrent(context).also { current -> if (current) action() }

    @Synchronized
    fun claimMessage(context: Context, session: NorvaTorPushSession, channel: String, message: String): Boolean {
        if (!session.isCurrent(context)) return false
        val json = load(context, session)
        val acknowledged = json.optString("read:$channel").toBigIntegerOrNull()
        // Once a read mark exists, non-numeric ids are rejected too: with mark 10, "7" and "abc"
        // return false and "12" continues.
        if (acknowledged != null && message.toBigIntegerOrNull()?.let { it <= acknowledged } != false) return false
        val key = "message:$message"
        if (json.has(key)) return false
        json.put(key, System.currentTimeMillis())
        // Keep only the 512 most recently claimed messages.
        val messages = json.keys().asSequence()
            .filter { it.startsWith("message:") }
            .toList()
        // With 515 message keys, the 3 with the oldest claim times are removed.
        messages
            .sortedBy { json.optLong(it) }
            .take((messages.size - 512).coerceAtLeast(0))
            .forEach(json::remove)
        save(context, session, json)
        return true
    }

    @Synchronized
    fun acknowledge(context: Context, channel: String, message: String) {
        val session = NorvaTorPushSession.current(context) ?: return
        val json = load(context, session)
        val existing = json.optString("read:$channel").toBigIntegerOrNull()
        // Non-numeric ids are ignored, and the mark only moves forward: with existing 10, message
        // 8 leaves it at 10.
        val current = message.toBigIntegerOrNull() ?: return
        if (existing == null || current > existing) {
            json.put("read:$channel", message)
            save(context, session, json)
        }
    }

    @Synchronized
    fun applyCall(context: Context, session: NorvaTorPushSession, event: NorvaTorPushEvent): Boolean {
        if (!session.isCurrent(context)) return false
        // Events this target does not accept for the session's user are dropped before the ledger
        // is read.
        if (!NorvaTorPushTarget("ru.norvator.app", "production").accepts(event, session.userId)) return false
        val json = load(context, session)
        val versionKey = "call-version:${event.channelId}"
        // Only invites older than the channel's stored version are rejected; an equal version
        // passes, and a missing version reads as 0.
        if (event.type == "call_invite" && event.version < json.optLong(versionKey)) return false
        val existing = json.optJSONObject(event.eventId)
        val previous = existing?.let {
            NorvaTorCallNotificationRecord(
                version = it.optLong("version"),
                cancelled = it.optBoolean("cancelled"),
                expiresAt = it.optLong("expires_at")
            )
        }
        // A null decision returns false without saving anything.
        val decision = nextCallNotificationRecord(previous, event, System.currentTimeMillis())
            ?: return false
        // Each applied event gets a fresh nonce, which activeCall returns alongside the event.
        json.put(
            event.eventId,
            JSONObject(event.data())
                .put("cancelled", decision.cancelled)
                .put("action_nonce", UUID.randomUUID().toString())
        )
        // Only invites raise the channel version; other call events leave it as it is.
        if (event.type == "call_invite") json.put(versionKey, event.version)
        // Drop call records that expired more than a day ago.
        json.keys().asSequence()
            .filter { it.startsWith("call:") && json.optJSONObject(it)?.let { record -> record.optLong("expires_at") < System.currentTimeMillis() - 86_400_000L } == true }
            .toList()
            .forEach(json::remove)
        save(context, session, json)
        return true
    }

    @Synchronized
    fun activeCall(context: Context, session: NorvaTorPushSession, eventId: String): Pair<NorvaTorPushEvent, String>? {
        if (!session.isCurrent(context)) return null
        val json = load(context, session)
        val record = json.optJSONObject(eventId) ?: return null
        // A missing expires_at reads as 0, so such a record counts as expired.
        if (record.optBoolean("cancelled") || record.optLong("expires_at") <= System.currentTimeMillis()) return null
        if (record.optLong("version") < json.optLong("call-version:${record.optString("channel_id")}")) return null
        // All fields become strings, including the added cancelled and action_nonce keys.
        val values = record.keys().asSequence().associateWith(record::optString)
        val event = NorvaTorPushEvent.parse(values) ?: return null
        return event to record.optString("action_nonce")
    }

    @Synchronized
    fun activeCallForChannel(context: Context, channelId: String): NorvaTorPushEvent? {
        // activeCall re-enters the same lock, and among the active records for the channel the
        // highest version wins.
        val session = NorvaTorPushSession.current(context) ?: return null
        return load(context, session)
            .keys()
            .asSequence()
            .filter { it.startsWith("call:") }
            .mapNotNull { activeCall(context, session, it)?.first }
            .filter { it.channelId == channelId }
            .maxByOrNull { it.version }
    }
}
