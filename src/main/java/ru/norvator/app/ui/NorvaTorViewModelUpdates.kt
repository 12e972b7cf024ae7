package ru.norvator.app.ui

import android.app.Application
import kotlinx.coroutines.flow.update
import ru.norvator.app.updates.AppUpdater

/**
 * Closes the update prompt and starts downloading the offered version; AppUpdater.downloadState
 * follows the download.
 */
fun NorvaTorViewModel.downloadUpdate() {
    val manifest = _uiState.value.updateManifest ?: return
    _uiState.update { it.copy(updatePromptVisible = false) }
    AppUpdater.download(getApplication<Application>(), manifest)
}

/**
 * Hands the verified APK to the system installer.
 */
fun NorvaTorViewModel.installUpdate() = AppUpdater.install(getApplication<Application>())

fun NorvaTorViewModel.clearUpdateDownload() = AppUpdater.clearDownload(getApplication<Application>())
