@file:JvmName("NorvaTorPushEventKt")

package ru.norvator.app.push

/** Возвращает новую запись о вызовном уведомлении или null, если событие устарело или не относится к вызову. */
fun nextCallNotificationRecord(
    previous: NorvaTorCallNotificationRecord?,
    event: NorvaTorPushEvent,
    now: Long
): NorvaTorCallNotificationRecord? {
    if (event.type !in setOf("call_invite", "call_cancel")) return null
    if (previous != null) {
        if (event.version < previous.version) return null
        // At an equal version, a repeated invite and anything after a cancel are ignored, but a
        // cancel may replace the invite.
        if (event.version == previous.version && (previous.cancelled || event.type == "call_invite")) return null
    }
    val cancelled = event.type == "call_cancel"
    // An invite must expire within the next 60 s (now < expiresAt ≤ now + 60000). A cancel skips
    // this check.
    if (!cancelled && (event.expiresAt <= now || event.expiresAt > now + 60_000L)) return null
    return NorvaTorCallNotificationRecord(event.version, cancelled, event.expiresAt)
}
