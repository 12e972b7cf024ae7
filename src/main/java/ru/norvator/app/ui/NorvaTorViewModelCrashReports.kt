/*
 * Drives the dialog that offers to send saved crash reports. refreshPendingCrashReports reads the
 * reporter's pending list into pendingCrashReportCount and decides whether the dialog is open.
 * sendPendingCrashReports hands the list to sendPendingCrashReportsTask on the view model's scope.
 * deferCrashReports sets crashReportPromptDeferred, so later discoveries keep it closed.
 * NorvaTorCrashReportPrompt draws the dialog from the UI state alone and routes its buttons back
 * to these functions; while sendingCrashReports is true both buttons are disabled and an outside
 * dismiss is ignored.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * Counts the crash reports the reporter kept. discoverExternal: newly found reports open the prompt
 * (unless it was put off); otherwise the prompt only closes once none are left.
 */
internal fun NorvaTorViewModel.refreshPendingCrashReports(discoverExternal: Boolean) {
    val count = NorvaTorCrashReporter.pendingReports().size
    // With zero reports the prompt is closed whatever discoverExternal says. With 2 reports,
    // discoverExternal true and no deferral opens it. With discoverExternal false, an open prompt
    // stays open and a closed one stays closed, so a plain recount cannot pop it up.
    _uiState.update {
        it.copy(
            pendingCrashReportCount = count,
            crashReportPromptVisible = count > 0 && (if (discoverExternal) !crashReportPromptDeferred else it.crashReportPromptVisible),
        )
    }
}

fun NorvaTorViewModel.sendPendingCrashReports() {
    // While a send runs, a repeated call returns at once instead of starting a second upload of
    // the same reports.
    if (_uiState.value.sendingCrashReports) return
    // The pending list is read when the coroutine runs and is handed whole to the task.
    viewModelScope.launch { sendPendingCrashReportsTask(NorvaTorCrashReporter.pendingReports()) }
}

/** "Not now": the reports stay on the device and the prompt stays closed until the next start. */
fun NorvaTorViewModel.deferCrashReports() {
    // Only refreshPendingCrashReports reads this flag, and only with discoverExternal.
    crashReportPromptDeferred = true
    // Clearing crashReportError keeps an old failure from showing when the prompt opens again.
    _uiState.update { it.copy(crashReportPromptVisible = false, crashReportError = null) }
}

/**
 * Offers to send the reports of an earlier crash to the developer.
 */
@Composable
internal fun NorvaTorCrashReportPrompt(viewModel: NorvaTorViewModel, state: NorvaTorUiState) {
    // Nothing is composed while hidden, so the dialog disappears as soon as the flag drops.
    if (!state.crashReportPromptVisible) return
    AlertDialog(
        onDismissRequest = { if (!state.sendingCrashReports) viewModel.deferCrashReports() },
        modifier = Modifier.testTag("crash-report-prompt"),
        title = { Text(localizedText("Приложение завершилось с ошибкой", "The app stopped with an error")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count shown is the one from the last refresh, not a fresh read.
                Text(
                    localizedText(
                        "Отправить разработчику отчёт о сбое (${state.pendingCrashReportCount})?",
                        "Send the crash report (${state.pendingCrashReportCount}) to the developer?",
                    ),
                )
                // Shown only while crashReportError is non-null, in the theme's error colour.
                state.crashReportError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = viewModel::sendPendingCrashReports, enabled = !state.sendingCrashReports, modifier = Modifier.testTag("crash-report-send")) {
                Text(localizedText("Отправить", "Send"))
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::deferCrashReports, enabled = !state.sendingCrashReports) { Text(localizedText("Не сейчас", "Not now")) }
        },
    )
}
