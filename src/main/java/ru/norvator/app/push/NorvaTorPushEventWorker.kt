/*
 * Delivers in the background a push event passed as JSON in the work input. The event is dropped
 * with success if push is disabled, there is no session, or the session key differs from the
 * "owner" input. Input that does not parse into a valid event ends as failure.
 */
package ru.norvator.app.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApiException

/** Фоновая доставка push-события, переданного во входных данных задачи. */
class NorvaTorPushEventWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        if (!NorvaTorPushRegistration.enabled(applicationContext)) return Result.success()
        val session = NorvaTorPushSession.current(applicationContext) ?: return Result.success()
        if (session.key != inputData.getString("owner")) return Result.success()
        val event = NorvaTorPushEvent.parse(
            runCatching {
                val json = JSONObject(inputData.getString("event").orEmpty())
                // optString turns every value into a string; malformed JSON becomes an empty map,
                // which parse rejects.
                json.keys().asSequence().associateWith(json::optString)
            }.getOrDefault(emptyMap())
        ) ?: return Result.failure()
        return try {
            NorvaTorPushDelivery.deliver(applicationContext, session, event)
            Result.success()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // These statuses are treated as final, so success stops further attempts.
            if (error is NorvaTorApiException && error.statusCode in setOf(400, 401, 403, 404)) {
                return Result.success()
            }
            // Other errors are retried only while the event is unexpired.
            if (event.expiresAt <= System.currentTimeMillis()) Result.success() else Result.retry()
        }
    }
}
