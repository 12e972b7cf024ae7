/*
 * Handles the decline broadcast from a call notification. NorvaTorPushActions.resolve validates
 * the intent, then the decline is enqueued, and goAsync keeps the receiver alive until WorkManager
 * reports the enqueue operation done.
 */
package ru.norvator.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class NorvaTorPushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val (session, event) = NorvaTorPushActions.resolve(
            context,
            intent,
            NorvaTorPushActions.DECLINE,
        ) ?: return
        // finish is called by the enqueue result's listener on the main thread, or right away if
        // enqueueDecline throws.
        val pending = goAsync()
        try {
            NorvaTorPushActions.enqueueDecline(context, session, event)
                .result
                .addListener(
                    pending::finish,
                    ContextCompat.getMainExecutor(context),
                )
        } catch (_: Exception) {
            pending.finish()
        }
    }
}
