/*
 * Tests NorvaTorPushEvent.parse, which accepts push data only when every field is valid, together
 * with the event's data() round trip. It also tests nextCallNotificationRecord, which takes the
 * previous record, a call event and the current time. It returns a new record, or null when the
 * event must be ignored.
 */
package ru.norvator.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NorvaTorPushEventTest {
    private val invite = mapOf(
        "type" to "call_invite", "event_id" to "call:42", "recipient_user_id" to "7", "channel_id" to "9",
        "message_id" to "42", "guild_id" to "@me", "actor_user_id" to "8", "version" to "3",
        "expires_at" to "1000", "environment" to "production", "app_id" to "ru.norvator.app",
    )

    @Test
    fun pushDataIsParsedOnlyWhenEveryFieldHolds() {
        val event = NorvaTorPushEvent.parse(invite)!!
        // "@me" parses to a null guild, and data() turns the event back into a map that parses to
        // the same event.
        assertNull(event.guildId)
        assertEquals(event.copy(guildId = null), NorvaTorPushEvent.parse(event.data()))
        // Each entry replaces one field with a bad value, and each one alone makes parse fail.
        listOf(
            "type" to "reaction", "event_id" to "message:42", "channel_id" to "x9", "message_id" to "1".repeat(23),
            "guild_id" to "abc", "actor_user_id" to "bad", "version" to "0", "expires_at" to "0",
        ).forEach { (key, value) -> assertNull("$key=$value", NorvaTorPushEvent.parse(invite + (key to value))) }
        // Messages take version 0 and need no actor.
        val message = invite + mapOf("type" to "message", "event_id" to "message:42", "version" to "0") - "actor_user_id"
        assertEquals("message", NorvaTorPushEvent.parse(message)!!.type)
    }

    @Test
    fun callRecordsRefuseStaleVersionsAndFarExpiries() {
        val event = NorvaTorPushEvent.parse(invite)!!
        // The first invite at time 500 gives a record, but the same event again gives nothing. The
        // invite is also refused once the time reaches its expiry, and an expiry far beyond the
        // time is refused too.
        val record = nextCallNotificationRecord(null, event, now = 500)!!
        assertNull(nextCallNotificationRecord(record, event, now = 500))
        assertNull(nextCallNotificationRecord(null, event, now = 1000))
        assertNull(nextCallNotificationRecord(null, event.copy(expiresAt = 70_000), now = 500))
        val cancel = event.copy(type = "call_cancel")
        // A cancel still applies at time 5000, after the invite's expiry, and marks the record
        // cancelled.
        assertEquals(true, nextCallNotificationRecord(record, cancel, now = 5000)?.cancelled)
        // The cancel carries version 3, which is older than the record's version 4, so it is
        // refused.
        assertNull(nextCallNotificationRecord(record.copy(version = 4), cancel, now = 500))
    }
}
