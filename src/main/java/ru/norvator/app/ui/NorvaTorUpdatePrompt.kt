/*
 * Draws the app update dialog and, below it, the download progress and install controls. The
 * dialog needs both updatePromptVisible and an update manifest, while the download UI is drawn
 * every time from AppUpdater.downloadState, whether or not the prompt is shown. A mandatory update
 * ignores taps outside the dialog and drops the "Позже" button.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.norvator.app.updates.AppUpdater

/**
 * The update prompt while updatePromptVisible, then the download's progress and the install step.
 * A mandatory update offers no way to put the prompt away.
 */
@Composable
internal fun NorvaTorUpdateUi(viewModel: NorvaTorViewModel, state: NorvaTorUiState) {
    val manifest = state.updateManifest
    if (state.updatePromptVisible && manifest != null) {
        // When the update is mandatory, onDismissRequest does nothing, so tapping outside or
        // pressing back leaves the prompt open.
        AlertDialog(
            onDismissRequest = { if (!manifest.mandatory) viewModel.dismissUpdatePrompt() },
            modifier = Modifier.testTag("update-prompt"),
            title = { Text(l10n("Доступно обновление")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("NorvaTor ${manifest.versionName}")
                    if (manifest.mandatory) Text(l10n("Это обязательное обновление."))
                    manifest.notes.forEach { Text("• $it") }
                }
            },
            confirmButton = {
                Button(onClick = { viewModel.downloadUpdate() }, modifier = Modifier.testTag("update-download")) { Text(l10n("Обновить")) }
            },
            dismissButton = if (manifest.mandatory) null else {
                { TextButton(onClick = viewModel::dismissUpdatePrompt) { Text(l10n("Позже")) } }
            },
        )
    }
    // Download state is collected from the AppUpdater singleton, not from the view model. Retry is
    // offered only while a manifest exists to download again.
    val download by AppUpdater.downloadState.collectAsState()
    NorvaTorUpdateDownloadUi(
        state = download,
        reveal = false,
        canRetry = manifest != null,
        onRevealHandled = {},
        onInstall = viewModel::installUpdate,
        onRetry = viewModel::downloadUpdate,
        onClear = viewModel::clearUpdateDownload,
    )
}
