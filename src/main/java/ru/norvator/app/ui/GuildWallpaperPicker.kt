/*
 * Turns a picked image into a wallpaper change and keeps it in the draft only if the guild chosen
 * when picking is still the current one. Preview files that will not be kept are deleted, any
 * failure becomes error text, and the busy flag is cleared however the call ends.
 */
package ru.norvator.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import ru.norvator.app.core.NorvaTorGuildWallpaperChange
import ru.norvator.app.core.NorvaTorGuildWallpaperImages

internal class GuildWallpaperPicker(
    private val context: Context,
    private val uri: Uri,
    private val selectedTarget: Long?,
    private val currentTarget: State<Long>,
    private val draft: MutableState<NorvaTorGuildWallpaperChange?>,
    private val imageError: MutableState<String?>,
    private val preparing: MutableState<Boolean>,
) {
    suspend fun invoke() {
        try {
            val change = NorvaTorGuildWallpaperImages.prepare(context, uri)
            val current = readGuildWallpaperId(currentTarget)
            // The target changed while preparing: drop the stale preview
            if (selectedTarget == null || current != selectedTarget) {
                change.previewFile?.delete()
            } else {
                // The old draft's preview file is deleted before the new change takes its place,
                // so only the newest preview is kept.
                readWallpaperChange(draft)?.previewFile?.delete()
                writeWallpaperChange(draft, change)
            }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown rather than shown as an image error.
            if (e is CancellationException) throw e
            writeDraftText(
                imageError, 
                e.message
                ?:"Не удалось подготовить изображение.".l10n()
            )
        } finally {
            // The finally block runs after success, failure or cancellation.
            writeBusyFlag(preparing, false)
        }
    }

}
