/*
 * Pairs an optional wallpaper data URI with an optional preview file.
 */
package ru.norvator.app.core

import java.io.File

internal data class NorvaTorGuildWallpaperChange(
    val dataUri: String?,
    internal val previewFile: File? = null
)
