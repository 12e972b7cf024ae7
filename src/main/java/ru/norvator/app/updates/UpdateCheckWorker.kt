/*
 * Runs as a WorkManager coroutine job that checks for an update and posts a notification when a
 * manifest comes back. It returns success in either case.
 */
package ru.norvator.app.updates

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UpdateCheckWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val manifest = AppUpdater.checkForUpdate(applicationContext)
        if (manifest != null) {
            AppUpdater.showUpdateNotification(applicationContext, manifest)
        }
        return Result.success()
    }
}
