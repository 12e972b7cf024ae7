package ru.norvator.app.notifications

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Posts a built notification under its tag and id, so a later post with the same pair replaces
 * it. Throws SecurityException when the app may not post notifications.
 */
internal object NorvaTorNotificationPublisher {
    fun post(context: Context, tag: String, id: Int, notification: Notification) {
        NotificationManagerCompat.from(context).notify(tag, id, notification)
    }
}
