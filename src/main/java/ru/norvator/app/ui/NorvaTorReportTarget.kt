/*
 * Marks report targets; the nested variants identify a message by channel and message ids, or a
 * user by id.
 */
package ru.norvator.app.ui

interface NorvaTorReportTarget {
    data class Message(
        val channelId: String,
        val messageId: String,
    ) : NorvaTorReportTarget

    data class User(
        val userId: String,
    ) : NorvaTorReportTarget
}
