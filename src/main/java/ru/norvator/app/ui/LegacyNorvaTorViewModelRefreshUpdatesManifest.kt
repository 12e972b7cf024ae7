/*
 * Suspends while AppUpdater checks for an update using the view model's Application, and returns a
 * manifest that may be null.
 */
package ru.norvator.app.ui

import android.app.Application

import ru.norvator.app.updates.AppUpdater
import ru.norvator.app.updates.UpdateManifest

internal suspend fun NorvaTorViewModel.refreshUpdatesManifest(): UpdateManifest? =
    AppUpdater.checkForUpdate(getApplication<Application>())
