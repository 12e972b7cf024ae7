/*
 * Metadata for an attachment awaiting upload, with its module-internal backing file.
 */
package ru.norvator.app.core

import java.io.File

data class NorvaTorPendingAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    internal val file: File
)
