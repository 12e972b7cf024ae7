/*
 * Holds the wallpaper limits and the pure helpers used during preparation: header validation, the
 * downsampling factor, the Base64 length bound and a size-capped stream read.
 */
package ru.norvator.app.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal object NorvaTorGuildWallpaperPolicy {
    const val MAX_BYTES = 10 * 1024 * 1024
    const val MAX_EDGE = 9_500
    const val MAX_GIF_PIXELS = 4_194_304L
    const val OUTPUT_EDGE = 2_048
    private val types = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

    fun validateImage(mime: String?, width: Int, height: Int) {
        // A null MIME type fails because it is not in the set.
        require(mime in types) { "unsupported-image" }
        require(width in 1..MAX_EDGE && height in 1..MAX_EDGE) { "invalid-dimensions" }
        // The GIF cap is exactly 2048×2048, so 2049×2048 is rejected.
        require(mime != "image/gif" || width.toLong() * height <= MAX_GIF_PIXELS) { "gif-too-large" }
    }

    // Smallest power-of-two sample size that keeps the longer edge within OUTPUT_EDGE
    fun sampleSize(width: Int, height: Int): Int {
        require(width > 0 && height > 0)
        var size = 1
        // Ceiling division in Long; for a 9500-pixel edge the loop tries 1, 2 and 4 and stops at
        // 8, since 1188 ≤ 2048.
        while ((maxOf(width, height) + size - 1L) / size > OUTPUT_EDGE) size *= 2
        return size
    }
    /**
     * Four characters per three bytes, rounded up; the default gives 13,981,016.
     */
    fun base64Limit(bytes: Int = MAX_BYTES): Long = ((bytes + 2L) / 3L) * 4L

    fun readBounded(input: InputStream, checkCancelled: () -> Unit = {}): ByteArray {
        return ByteArrayOutputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Cancellation is checked before every read, so a slow provider cannot block
                // cancelling.
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                // The check runs before writing, so the buffer never exceeds MAX_BYTES, and
                // exactly 10 MB is accepted.
                if (output.size().toLong() + read > MAX_BYTES) throw IOException("image-too-large")
                output.write(buffer, 0, read)
            }
            val bytes = output.toByteArray()
            // An empty stream throws IllegalArgumentException rather than IOException.
            require(bytes.isNotEmpty()) { "empty-image" }
            bytes
        }
    }
}
