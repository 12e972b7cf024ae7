/*
 * Fetches message attachments into a private cache folder and copies local files to a destination
 * chosen by the user. download runs on the IO dispatcher. It reads the session token, prunes stale
 * exports, streams the body through one lazily built OkHttp client under a byte cap, and then
 * compares the token again. Any exception deletes the partial file. save copies a local file, such
 * as one returned by download, to a content Uri and returns the byte count.
 */
package ru.norvator.app.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.norvator.app.ui.l10n
import ru.norvator.app.ui.l10nf

internal object NorvaTorFileExports {
    /**
     * 100 MiB, i.e. 104,857,600 bytes, checked against the declared length and again while
     * streaming.
     */
    private const val MAX_ATTACHMENT_BYTES = 100L * 1024L * 1024L

    @Volatile
    private var sharedClient: OkHttpClient? = null

    suspend fun download(context: Context, attachment: NorvaTorMessageAttachment): File = withContext(Dispatchers.IO) {
        val sessionStore = NorvaTorSessionStore(context)
        val accessToken = sessionStore.readToken()
        val url = URL(attachment.url)
        // Only https URLs without user info are fetched; an unparseable address makes URL throw
        // MalformedURLException before any file is touched.
        if (url.protocol != "https" || url.userInfo != null) throw IOException(l10n("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f."))
        val exportDirectory = File(context.cacheDir, "file-exports").apply { mkdirs() }
        // Exports older than a day are removed before a new one is written.
        val oneDayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        exportDirectory.listFiles()?.filter { file ->
            file.isFile && file.lastModified() < oneDayAgo
        }?.forEach(File::delete)
        // The random UUID prefix keeps two downloads with the same filename from overwriting each
        // other, and safeName removes directory parts so the file stays inside exportDirectory.
        val destination = File(exportDirectory, "${UUID.randomUUID()}-${safeName(attachment.filename)}")
        try {
            client(context).newCall(Request.Builder().url(attachment.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException(l10nf("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b: HTTP %1\$s.", response.code))
                val body = response.body ?: throw IOException(l10n("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0432\u0435\u0440\u043d\u0443\u043b \u0444\u0430\u0439\u043b."))
                // contentLength() is -1 when no size is declared, which passes this check; the
                // running total in the loop then enforces the cap.
                if (body.contentLength() > MAX_ATTACHMENT_BYTES) throw IOException(l10n("\u042d\u0442\u043e\u0442 \u0444\u0430\u0439\u043b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f."))
                body.byteStream().use { source ->
                    destination.outputStream().use { target ->
                        val buffer = ByteArray(32768)
                        var totalBytes = 0L
                        while (true) {
                            // Checked before each read of up to 32,768 bytes, so cancelling the
                            // coroutine stops the transfer within one chunk by throwing
                            // CancellationException.
                            coroutineContext.ensureActive()
                            val read = source.read(buffer)
                            if (read < 0) break
                            totalBytes += read
                            if (totalBytes > MAX_ATTACHMENT_BYTES) throw IOException(l10n("\u042d\u0442\u043e\u0442 \u0444\u0430\u0439\u043b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0438\u0437 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f."))
                            target.write(buffer, 0, read)
                        }
                    }
                }
            }
            // The file is discarded if the signed-in account changed meanwhile.
            if (sessionStore.readToken() != accessToken) throw IOException(l10n("\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u044f."))
            destination
        } catch (error: Exception) {
            // CancellationException is also an Exception, so a cancelled, oversized, failed or
            // discarded download leaves no partial file before the error is rethrown.
            destination.delete()
            throw error
        }
    }

    suspend fun save(context: Context, source: File, destination: Uri): Long = withContext(Dispatchers.IO) {
        // Mode "wt" opens the stream for writing with truncation, so an older, longer file at this
        // Uri keeps no trailing bytes; a null stream becomes an IOException.
        val output = context.contentResolver.openOutputStream(destination, "wt")
            ?: throw IOException(l10n("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u043f\u0430\u043f\u043a\u0443 \u0434\u043b\u044f \u0437\u0430\u043f\u0438\u0441\u0438."))
        // copyTo returns the number of bytes copied, which becomes the result of save.
        output.use { target -> source.inputStream().use { input -> input.copyTo(target) } }
    }

    /**
     * Double-checked initialisation means the first caller's context is the one passed to
     * NorvaTorMediaSessionInterceptor for every later download. Redirects are disabled, so a 3xx
     * response fails the isSuccessful check instead of being followed.
     */
    private fun client(context: Context): OkHttpClient = sharedClient ?: synchronized(this) {
        sharedClient ?: OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(NorvaTorMediaSessionInterceptor(context))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
            .also { sharedClient = it }
    }

    /**
     * Keeps only the text after the last '/' or '\', drops control characters, then caps the name
     * at 160 characters. For example, "docs/a\b.pdf" becomes "b.pdf", and a blank result such as
     * from "dir/" becomes "norvator-file".
     */
    fun safeName(name: String): String = name
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .filter { !it.isISOControl() }
        .take(160)
        .ifBlank { "norvator-file" }
}
