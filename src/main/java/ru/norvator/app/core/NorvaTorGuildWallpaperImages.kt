/*
 * Turns a picked image into a wallpaper upload: the bytes are read through the content resolver
 * under a 10 MB cap, and a bounds-only decode checks format and size. GIFs pass through unchanged,
 * while other formats are decoded downsampled, rotated per EXIF and re-encoded as PNG or JPEG. The
 * result must fit the byte and Base64 limits of NorvaTorGuildWallpaperPolicy. It is then written
 * to a cache preview file and returned as a data URL plus that file. The work runs on
 * Dispatchers.IO with cancellation checks between costly steps, and a failure removes the preview
 * file.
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

internal object NorvaTorGuildWallpaperImages {
    /**
     * `published` is assigned only as the last step inside withContext, so the outer handler
     * deletes a preview only when the failure comes after the change was built, such as
     * cancellation thrown while withContext returns.
     */
    suspend fun prepare(context: Context, uri: Uri): NorvaTorGuildWallpaperChange {
        var published: NorvaTorGuildWallpaperChange? = null
        try {
            return withContext(Dispatchers.IO) {
                // A null stream from the resolver and an over-limit IOException from readBounded
                // are both turned into IOExceptions with user-facing messages.
                val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                    try { NorvaTorGuildWallpaperPolicy.readBounded(input) { ensureActive() } } catch (cause: IOException) { throw IOException(l10n("Размер изображения не должен превышать 10 МБ."), cause) }
                } ?: throw IOException(l10n("Не удалось открыть изображение."))
                // With inJustDecodeBounds no pixels are allocated; undecodable data leaves
                // outMimeType null and the sizes non-positive, so validateImage rejects it.
                val dimensions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, dimensions)
                try {
                    NorvaTorGuildWallpaperPolicy.validateImage(dimensions.outMimeType, dimensions.outWidth, dimensions.outHeight)
                } catch (cause: IllegalArgumentException) {
                    throw IOException(l10n("Выберите JPEG, PNG, WebP или GIF до 9500 пикселей по стороне. Для GIF допустимо до 4 мегапикселей."), cause)
                }
                // GIFs are uploaded as-is; other formats are downsampled and re-encoded
                val original: Bitmap? =
                    if (dimensions.outMimeType == "image/gif") {
                        null
                    } else {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                            // For example, a 6000×4000 photo gets sample size 4 and decodes to
                            // about 1500×1000.
                            inSampleSize = NorvaTorGuildWallpaperPolicy.sampleSize(dimensions.outWidth, dimensions.outHeight)
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        }) ?: throw IOException(l10n("Изображение повреждено."))
                    }
                val (output, mime) =
                    if (original == null) bytes to "image/gif" else {
                        var prepared: Bitmap = original
                        try {
                            ensureActive()
                            // Unreadable or missing EXIF is treated as normal orientation.
                            val orientation = runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                            // Apply the EXIF orientation to the pixels
                            val matrix = Matrix()
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                                // Transpose and transverse are a quarter turn followed by a
                                // horizontal mirror.
                                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                            }
                            // createBitmap can hand back the same instance when the matrix is
                            // identity, which is why the cleanup compares references before
                            // recycling.
                            prepared = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
                            // Bitmaps with alpha go to PNG to keep transparency; opaque ones go to
                            // JPEG at quality 90.
                            val nextMime = if (prepared.hasAlpha()) "image/png" else "image/jpeg"
                            val nextOutput = ByteArrayOutputStream().use { buffer ->
                                val format = if (prepared.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                                if (!prepared.compress(format, 90, buffer)) throw IOException(l10n("Не удалось подготовить изображение."))
                                buffer.toByteArray()
                            }
                            nextOutput to nextMime
                        } finally {
                            if (prepared !== original) prepared.recycle()
                            original.recycle()
                        }
                    }
                // Re-encoding can grow the data, for example PNG from a small WebP, so the size is
                // checked again after preparation.
                if (output.size > NorvaTorGuildWallpaperPolicy.MAX_BYTES) throw IOException(l10n("Подготовленное изображение превышает 10 МБ."))
                ensureActive()
                val encoded = Base64.encodeToString(output, Base64.NO_WRAP)
                if (encoded.length > NorvaTorGuildWallpaperPolicy.base64Limit()) throw IOException(l10n("Изображение слишком большое для загрузки."))
                val directory = File(context.cacheDir, "guild-wallpapers").apply { mkdirs() }
                // The random name keeps previews distinct, and the extension comes from the MIME
                // subtype, such as "jpeg", "png" or "gif".
                val preview = File(directory, "${UUID.randomUUID()}.${mime.substringAfter('/')}")
                try {
                    preview.writeBytes(output)
                    ensureActive()
                    NorvaTorGuildWallpaperChange("data:$mime;base64,$encoded", preview).also { published = it }
                } catch (cause: Throwable) {
                    preview.delete()
                    throw cause
                }
            }
        } catch (cause: Throwable) {
            // Don't leave the cached preview behind when the caller never receives it
            published?.previewFile?.delete()
            throw cause
        }
    }
}
