/*
 * Turns an image picked by content URI into an upload-ready data URL plus a cache file for
 * preview. The bytes are read into memory under a size cap. A bounds-only decode then checks the
 * type and dimensions. GIFs pass through untouched, while other formats are downsampled, rotated
 * per EXIF and re-encoded as PNG or JPEG. All work runs on the IO dispatcher with cancellation
 * checks, and any temporary file is deleted if a later step fails or is cancelled.
 */
package ru.norvator.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import ru.norvator.app.ui.l10n

internal object NorvaTorProfileImages {
    /**
     * The same cap applies twice: once to the raw bytes read from the URI, and again to the
     * prepared output.
     */
    const val MAX_BYTES = 10 * 1024 * 1024

    /**
     * banner raises the longest allowed edge from 1024 to 2048 pixels. On success the caller owns
     * the returned preview file.
     */
    suspend fun prepare(context: Context, uri: Uri, banner: Boolean): NorvaTorProfileImageChange {
        // Set only once the file exists, so the outer catch can delete it if withContext throws
        // cancellation after its block has already returned.
        var result: NorvaTorProfileImageChange? = null
        try {
            return withContext(Dispatchers.IO) {
                val source = context.contentResolver.openInputStream(uri)?.use { input ->
                    ByteArrayOutputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Checked before writing, so the buffer never grows past MAX_BYTES; a
                            // stream of exactly 10 MB is still accepted.
                            if (output.size() + read > MAX_BYTES) throw IOException(l10n("Допустимый размер изображения — до 10 МБ."))
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                } ?: throw IOException(l10n("Не удалось открыть изображение."))
                // Only the header is parsed here, so no pixel memory is allocated. Unrecognised
                // data leaves outMimeType null and fails the check below.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
                // Width times height is computed as a Long so that large dimensions cannot
                // overflow Int.
                if (bounds.outMimeType !in setOf("image/jpeg", "image/png", "image/webp", "image/gif")
                    || bounds.outWidth <= 0
                    || bounds.outHeight <= 0
                    || bounds.outWidth.toLong() * bounds.outHeight > 160_000_000L
                ) {
                    throw IOException(l10n("Укажите допустимое изображение JPEG, PNG, WebP или GIF с габаритами до 160 мегапикселей."))
                }
                // The original bytes are kept, which preserves animation frames that decoding into
                // a single Bitmap would lose.
                val output = if (bounds.outMimeType == "image/gif") {
                    if (bounds.outWidth.toLong() * bounds.outHeight > 4_194_304L) {
                        throw IOException(l10n("Допустимые габариты GIF — до 4 мегапикселей."))
                    }
                    source to "image/gif"
                } else {
                    val maximumEdge = if (banner) 2048 else 1024
                    // Halve the decoded resolution until the longest edge fits.
                    var sample = 1
                    // With a 5000x3000 avatar the loop tests 5000, 2500 and 1250 and stops at 625,
                    // leaving sample at 8. Powers of two match how BitmapFactory applies
                    // inSampleSize.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maximumEdge) sample *= 2
                    val sampled = BitmapFactory.decodeByteArray(
                        source,
                        0,
                        source.size,
                        BitmapFactory.Options().apply {
                            inSampleSize = sample
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        },
                    ) ?: throw IOException(l10n("Изображение повреждено."))
                    var oriented: Bitmap? = null
                    try {
                        // Unreadable or missing EXIF data falls back to normal orientation rather
                        // than failing.
                        val orientation = runCatching {
                            ExifInterface(ByteArrayInputStream(source)).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL,
                            )
                        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                        val matrix = Matrix()
                        // Any other value leaves the identity matrix, so the bitmap is copied
                        // unchanged.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                        }
                        val rotated: Bitmap = Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
                        oriented = rotated
                        // Bitmaps with alpha go to PNG to keep transparency; the quality of 90
                        // only affects JPEG.
                        val format = if (rotated.hasAlpha()) "image/png" else "image/jpeg"
                        val compressed = ByteArrayOutputStream().use { buffer ->
                            check(
                                rotated.compress(
                                    if (format == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                                    90,
                                    buffer,
                                ),
                            )
                            buffer.toByteArray()
                        }
                        compressed to format
                    } finally {
                        // createBitmap can hand back the source bitmap itself.
                        if (oriented !== sampled) oriented?.recycle()
                        sampled.recycle()
                    }
                }
                // This check also covers GIF passthrough, and PNG re-encoding can produce more
                // bytes than the source.
                if (output.first.size > MAX_BYTES) {
                    throw IOException(l10n("После подготовки изображение больше 10 МБ. Выберите файл меньшего размера."))
                }
                ensureActive()
                // NO_WRAP keeps the Base64 text on one line with no embedded newlines.
                val dataUrl = "data:${output.second};base64," + Base64.encodeToString(output.first, Base64.NO_WRAP)
                if (dataUrl.length > 13_946_060) {
                    throw IOException(l10n("Для загрузки нужен файл изображения меньшего размера."))
                }
                val directory = File(context.cacheDir, "profile-images").apply { mkdirs() }
                // The extension is the MIME subtype, so "image/jpeg" gives a name ending in
                // ".jpeg".
                val temporary = File(directory, "${UUID.randomUUID()}.${output.second.substringAfter('/')}")
                try {
                    temporary.writeBytes(output.first)
                    ensureActive()
                    NorvaTorProfileImageChange(dataUrl, temporary).also { result = it }
                } catch (error: Throwable) {
                    temporary.delete()
                    throw error
                }
            }
        } catch (error: Throwable) {
            result?.previewFile?.delete()
            throw error
        }
    }
}
