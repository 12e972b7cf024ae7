/*
 * Builds and checks the intents behind call-notification actions, and queues the background
 * decline. intent() stamps an action intent with the event id, the session key as owner, and the
 * active-call nonce from NorvaTorPushLedger. resolve() later accepts an intent only if the action,
 * the current session, the ledger entry and the nonce all still match. It then returns the session
 * with the ledger's stored event. enqueueDecline dismisses the local call notification first, then
 * schedules NorvaTorDeclineCallWorker with the session key and the serialized event.
 */
package ru.norvator.app.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONObject

internal object NorvaTorPushActions {
    const val ACCEPT = "ru.norvator.app.PUSH_ACCEPT"
    const val DECLINE = "ru.norvator.app.PUSH_DECLINE"
    const val OPEN_CALL = "ru.norvator.app.PUSH_OPEN_CALL"

    fun intent(
        context: Context,
        session: NorvaTorPushSession,
        event: NorvaTorPushEvent,
        action: String,
    ): Intent? {
        // No intent is built for an event outside the current app, or for one the ledger no longer
        // lists as an active call.
        if (!NorvaTorPushDelivery.belongsToCurrentApp(event, session)) return null
        val liveNonce =
            NorvaTorPushLedger.activeCall(context, session, event.eventId)?.second
                ?: return null
        return Intent(action).apply {
            // Putting the message id and nonce in the data URI makes intents for different calls
            // distinct under Intent.filterEquals, which ignores extras.
            data = Uri.parse(
                "norvator-notification://call/${event.messageId}/$liveNonce",
            )
            putExtra("event_id", event.eventId)
            putExtra("action_nonce", liveNonce)
            putExtra("owner", session.key)
        }
    }

    fun resolve(
        context: Context,
        intent: Intent,
        action: String,
    ): Pair<NorvaTorPushSession, NorvaTorPushEvent>? {
        if (intent.action != action) return null
        val session = NorvaTorPushSession.current(context) ?: return null
        // Intents created under another session are ignored.
        if (intent.getStringExtra("owner") != session.key) return null
        val eventId = intent.getStringExtra("event_id") ?: return null
        // The event comes from the ledger rather than the intent, and the intent's nonce must
        // equal the ledger's, so an intent whose nonce no longer matches is rejected.
        val (event, expected) = NorvaTorPushLedger.activeCall(
            context,
            session,
            eventId,
        ) ?: return null
        if (
            !NorvaTorPushDelivery.belongsToCurrentApp(event, session) ||
            expected != intent.getStringExtra("action_nonce")
        ) {
            return null
        }
        return session to event
    }

    fun enqueueDecline(
        context: Context,
        session: NorvaTorPushSession,
        event: NorvaTorPushEvent,
    ): Operation {
        NorvaTorPushDelivery.dismissLocalCall(context, session, event)
        // The worker posts to the server, so the work waits for a connected network.
        val request =
            OneTimeWorkRequestBuilder<NorvaTorDeclineCallWorker>()
                .setInputData(
                    workDataOf(
                        "owner" to session.key,
                        "event" to JSONObject(event.data()).toString(),
                    ),
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
        // Expedited work is requested only on API 31 and above; once the expedited quota is used
        // up, it runs as ordinary work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        // The unique name combines session, event and ringing version with KEEP, so repeated
        // declines for the same version give one job, while a new version gets its own.
        return WorkManager.getInstance(context).enqueueUniqueWork(
            "norvator-decline:${session.key}:${event.eventId}:${event.version}",
            ExistingWorkPolicy.KEEP,
            request.build(),
        )
    }
}
