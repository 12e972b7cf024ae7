/*
 * Pairs an optional data URI for a new profile image with an optional internal preview file.
 */
package ru.norvator.app.core

import java.io.File

data class NorvaTorProfileImageChange(
    val dataUri: String?,
    internal val previewFile: File? = null
)
