/*
 * Runs push registration synchronization as WorkManager work, asking for a retry when sync returns
 * false or fails transiently.
 */
package ru.norvator.app.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import ru.norvator.app.core.NorvaTorApiException
import ru.norvator.app.ui.l10n

class NorvaTorPushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        if (NorvaTorPushRegistration.synchronize(applicationContext)) Result.success() else Result.retry()
    } catch (failure: Exception) {
        // Rethrowing cancellation lets the work stop instead of being reported as failed.
        if (failure is CancellationException) throw failure
        NorvaTorPushRegistration.setStatus(
            applicationContext,
            l10n("Push-уведомления временно недоступны. Попробуем снова при подключении.")
        )
        // These API statuses end the work as a failure, while any other exception schedules a
        // retry.
        val permanentRejection = failure is NorvaTorApiException &&
            failure.statusCode in setOf(400, 401, 403, 404)
        if (permanentRejection) Result.failure() else Result.retry()
    }
}
