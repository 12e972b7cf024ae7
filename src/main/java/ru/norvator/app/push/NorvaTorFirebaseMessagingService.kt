/*
 * Passes each new FCM token to NorvaTorPushRegistration, and hands each incoming message's data to
 * NorvaTorPushDelivery.enqueue along with whether FCM delivered it at high priority.
 */
package ru.norvator.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NorvaTorFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        NorvaTorPushRegistration.onToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NorvaTorPushDelivery.enqueue(
            this,
            message.data,
            message.priority == RemoteMessage.PRIORITY_HIGH,
        )
    }
}
