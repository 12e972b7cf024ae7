package ru.norvator.app.core

import java.io.File

/**
 * Top-level private, so only code in this file can use it.
 */
private data class MultipartUpload(
    val fieldName: String,
    val file: File,
    val fileName: String,
    val contentType: String,
)
