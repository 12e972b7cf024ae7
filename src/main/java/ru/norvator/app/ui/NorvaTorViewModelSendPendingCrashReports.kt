/*
 * Uploads pending crash reports one by one and deletes each once handled, then updates the
 * crash-report fields of _uiState. sendingCrashReports is set before the loop and cleared on both
 * success and failure. All reports run inside one runCatching, so the first failed upload stops
 * the loop. Reports handled before it are already gone, and the failure path recounts what is left
 * and shows the prompt again with the error.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.flow.update

import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.runtime.PendingCrashReport

/** The app's message once the crash reports have gone: a notice, not an error. */
internal fun crashReportSentNotice(): String = localizedText(
    "Отчёт о сбое отправлен разработчику.",
    "Crash report sent to the developer.",
)

// Uploads each pending crash report and deletes it once it has been handled.
internal suspend fun NorvaTorViewModel.sendPendingCrashReportsTask(
    reports: List<PendingCrashReport>,
) {
    NorvaTorCrashReporter.log(
        "crash-report",
        "Uploading ${reports.size} pending crash report(s)",
    )
    _uiState.update {
        it.copy(
            sendingCrashReports = true,
            crashReportError = null,
        )
    }
    runCatching {
        reports.forEach { pending ->
            val report = NorvaTorCrashReporter.readPendingReport(pending)
            // An unreadable report is skipped after deletion, so it does not stop the rest of the
            // loop.
            if (report == null) {
                NorvaTorCrashReporter.log(
                    "crash-report",
                    "Deleting unreadable pending report ${pending.reportId}",
                )
                // Never keep an unreadable local crash dump indefinitely.
                NorvaTorCrashReporter.deletePendingReport(pending)
            } else {
                api.uploadAndroidCrashReport(report)
                // Deletion only follows a successful upload, so a failed upload keeps its report
                // for the next try.
                NorvaTorCrashReporter.deletePendingReport(pending)
            }
        }
    }.onSuccess {
        // Success also clears the deferred-prompt flag and refreshes the pending list without
        // discovering external reports.
        crashReportPromptDeferred = false
        refreshPendingCrashReports(discoverExternal = false)
        _uiState.update {
            it.copy(
                sendingCrashReports = false,
                crashReportPromptVisible = false,
                updateFeedbackMessage = crashReportSentNotice(),
            )
        }
        NorvaTorCrashReporter.log("crash-report", "Crash report upload completed")
    }.onFailure { error ->
        val message = l10nf(
            "Не удалось отправить отчёт: %1\$s",
            error.userFacingMessage(),
        )
        _uiState.update {
            it.copy(
                sendingCrashReports = false,
                pendingCrashReportCount = NorvaTorCrashReporter.pendingReports().size,
                crashReportPromptVisible = true,
                crashReportError = message,
            )
        }
        NorvaTorCrashReporter.log(
            "crash-report",
            "Crash report upload failed: ${error.javaClass.simpleName}: ${error.message.orEmpty()}",
        )
    }
}
