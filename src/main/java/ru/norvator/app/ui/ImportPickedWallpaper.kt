/*
 * Marks a wallpaper import as running, imports the picked image through the store, then records
 * whether it failed.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun importPickedWallpaper(
    store: NorvaTorAppearanceStore,
    uri: Uri,
    importing: MutableState<Boolean>,
    error: MutableState<Boolean>,
) {
    importing.value = true
    error.value = store.importWallpaper(uri).isFailure
    importing.value = false
}
