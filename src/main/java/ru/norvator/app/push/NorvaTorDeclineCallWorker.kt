/*
 * Runs in the background after a call is declined and tells the server that this user's devices
 * should stop ringing. It acts only for the push session whose key matches the "owner" input. It
 * rebuilds the event from its JSON input and rechecks the call through
 * NorvaTorPushDelivery.validateCall. It then posts stop-ringing with the expected message id and
 * ringing version. Transient failures before expiry retry, while permanent or expired ones end as
 * success so WorkManager stops.
 */
package ru.norvator.app.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorApiException
import java.util.concurrent.CancellationException

internal class NorvaTorDeclineCallWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val session = NorvaTorPushSession.current(applicationContext)
            ?: return Result.success()
        // A changed or signed-out session ends as success, so the job is dropped rather than
        // retried.
        if (session.key != inputData.getString("owner")) return Result.success()
        val eventData = runCatching {
            val json = JSONObject(inputData.getString("event").orEmpty())
            // Flattens the JSON object into a string map for NorvaTorPushEvent.parse, with
            // optString turning non-string values into text.
            json.keys().asSequence().associateWith(json::optString)
        }.getOrNull() ?: return Result.failure()
        val event = NorvaTorPushEvent.parse(eventData) ?: return Result.failure()
        if (event.expiresAt <= System.currentTimeMillis()) return Result.success()

        return try {
            val api = NorvaTorApi()
            NorvaTorPushDelivery.validateCall(api, session, event)
                ?: return Result.success()
            // Validation involves a network round trip, so the session is checked again before
            // acting with its token.
            if (!session.isCurrent(applicationContext)) return Result.success()
            api.requestObject(
                "/channels/${event.channelId}/call/stop-ringing",
                method = "POST",
                token = session.token,
                body = JSONObject()
                    .put("recipients", JSONArray(listOf(session.userId)))
                    .put("expected_message_id", event.messageId)
                    .put("expected_ringing_version", event.version),
            )
            Result.success()
        } catch (error: Exception) {
            // Cancellation is rethrown so that WorkManager can stop the coroutine instead of
            // treating it as a request failure.
            if (error is CancellationException) throw error
            // These statuses will not change on retry.
            val permanent = error is NorvaTorApiException &&
                error.statusCode in setOf(400, 401, 403, 404)
            if (permanent || event.expiresAt <= System.currentTimeMillis()) {
                Result.success()
            } else {
                Result.retry()
            }
        }
    }
}
