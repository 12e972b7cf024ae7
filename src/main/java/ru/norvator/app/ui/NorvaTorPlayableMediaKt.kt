/*
 * Turns a message attachment into a URI a player can open, exposed as Compose state keyed on the
 * attachment URL. When the media access policy says the URL requires a session, the attachment is
 * downloaded to a local file and exposed as a file URI. Otherwise the URL is parsed directly. The
 * state starts empty, then holds either the URI or a localized error text.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.util.concurrent.CancellationException
import ru.norvator.app.core.NorvaTorFileExports
import ru.norvator.app.core.NorvaTorMediaAccessPolicy
import ru.norvator.app.core.NorvaTorMessageAttachment

@Composable
fun rememberNorvaTorPlayableMedia(attachment: NorvaTorMessageAttachment): NorvaTorPlayableMedia {
    val context = LocalContext.current
    // A changed URL restarts the producer, which disposes the previous run and deletes its file.
    return produceState(initialValue = NorvaTorPlayableMedia(), key1 = attachment.url) {
        // Session-protected media is downloaded to a private file that is deleted on dispose or failure.
        var privateFile: File? = null
        try {
            val policy = NorvaTorMediaAccessPolicy("https://chat.example")
            val resolvedUri = if (policy.requiresSession(attachment.url)) {
                privateFile = NorvaTorFileExports.download(context, attachment)
                Uri.fromFile(privateFile)
            } else {
                Uri.parse(attachment.url)
            }
            value = NorvaTorPlayableMedia(uri = resolvedUri)
            awaitDispose {
                privateFile?.delete()
            }
        } catch (error: Exception) {
            privateFile?.delete()
            // Cancellation is rethrown after cleanup so a disposed producer ends quietly instead
            // of showing an error.
            if (error is CancellationException) throw error
            value = NorvaTorPlayableMedia(error = l10n("Не удалось загрузить вложение."))
        }
    }.value
}
