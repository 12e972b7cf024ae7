/*
 * Deletes the preview file, if any, when the owning DisposableEffect leaves composition or
 * restarts.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

internal class WallpaperPreviewCleanup(private val previewFile: File?) : DisposableEffectResult {
    override fun dispose() {
        previewFile?.delete()
    }
}
