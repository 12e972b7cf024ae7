/*
 * Copies a content Uri into a private cache file and returns it as a pending attachment. The
 * provider's display name is cut down to a plain file name. The bytes are then streamed into
 * cacheDir/message-attachments under a random UUID file name, and copying stops once the running
 * total passes maxBytes. The MIME type falls back to application/octet-stream. On any failure the
 * partial file is deleted and the error is rethrown, so no half-written copy is left behind.
 */
package ru.norvator.app.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.norvator.app.ui.l10n
import ru.norvator.app.ui.l10nf

object NorvaTorAttachments {
    const val MAX_COUNT = 10

    suspend fun import(
        context: Context,
        uri: Uri,
        maxBytes: Long
    ): NorvaTorPendingAttachment = withContext(Dispatchers.IO) {
        // A zero or negative limit fails with IllegalArgumentException before any file is created.
        require(maxBytes > 0)
        val resolver = context.contentResolver
        var displayName = "attachment"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(0) ?: displayName
            }
        }
        // Strip path components and control characters from the provider's display name.
        displayName = displayName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[\\x00-\\x1F]"), "")
            .take(180)
            .ifBlank { "attachment" }
        val id = UUID.randomUUID().toString()
        val directory = File(context.cacheDir, "message-attachments").apply { mkdirs() }
        val target = File(directory, id)
        try {
            resolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The total is checked before each write, so the cache file never holds
                        // more than maxBytes. The message states the limit in whole megabytes, so
                        // 10485760 bytes shows as 10.
                        if (total > maxBytes) {
                            throw IOException(
                                l10n("Файл %1\$s больше 25 МБ.").replace("25", (maxBytes / (1024 * 1024)).toString()).format(displayName)
                            )
                        }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: throw IOException(l10nf("Не удалось открыть %1\$s.", displayName))
            NorvaTorPendingAttachment(
                id = id,
                name = displayName,
                mimeType = resolver.getType(uri) ?: "application/octet-stream",
                size = target.length(),
                file = target
            )
        } catch (exception: Throwable) {
            target.delete()
            throw exception
        }
    }
}
