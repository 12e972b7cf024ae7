package ru.norvator.app.core

import java.io.File

/**
 * One file part of a multipart request.
 */
internal data class MultipartUpload(
    val fieldName: String,
    val file: File,
    val fileName: String,
    val contentType: String,
)
