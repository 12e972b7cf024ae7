/*
 * Shows Save and Share buttons for a message attachment, with a progress bar and a status line
 * below them. Either button runs ensureFile, which downloads the attachment through
 * NorvaTorFileExports, or reuses the copy it already has. Share then hands that file to a system
 * chooser. Save opens a document picker, and the picker's callback copies the file to the chosen
 * location. The downloading flag, the cached file and the status text are shared by both paths and
 * reset whenever the attachment id changes.
 */
package ru.norvator.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorFileExports
import ru.norvator.app.core.NorvaTorMessageAttachment

@Composable
fun NorvaTorFileExportActions(attachment: NorvaTorMessageAttachment) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying on attachment.id drops the busy flag, cached file and status when the composable is
    // reused for a different attachment.
    val downloading = remember(attachment.id) { mutableStateOf(false) }
    val downloadedFile = remember(attachment.id) { mutableStateOf<File?>(null) }
    val error = remember(attachment.id) { mutableStateOf<String?>(null) }
    val mime = attachment.contentType ?: "application/octet-stream"
    // Runs only after the picker closes, so it relies on ensureFile having already stored
    // downloadedFile.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri: Uri? ->
        val file = downloadedFile.value
        // A null uri means the picker was dismissed, and then nothing is written.
        if (uri != null && file != null) scope.launch {
            downloading.value = true
            try {
                NorvaTorFileExports.save(context, file, uri)
                // The status slot also carries this success notice, not only errors.
                error.value = l10n("Файл сохранён")
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine scope can stop cleanly instead of
                // being reported as a failure.
                if (e is CancellationException) throw e
                error.value = e.message ?: l10n("Не удалось сохранить файл")
            } finally {
                downloading.value = false
            }
        }
    }
    // The share flag picks the path: true sends the file through a chooser, false opens the save
    // picker.
    fun ensureFile(share: Boolean) {
        // This guard, together with the disabled buttons, prevents overlapping downloads from
        // repeated taps.
        if (downloading.value) return
        downloading.value = true
        error.value = null
        scope.launch {
            try {
                // Reuse the already downloaded file while it still exists
                val file = downloadedFile.value?.takeIf { it.exists() } ?: NorvaTorFileExports.download(context, attachment).also { downloadedFile.value = it }
                if (share) {
                    // The authority must match the FileProvider configured for this app, or
                    // getUriForFile throws and the catch below reports it.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                    // The ClipData entry and the read flag let the receiving app open the content
                    // URI without broader storage access.
                    val intent = Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newRawUri(attachment.filename, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    context.startActivity(Intent.createChooser(intent, l10n("Поделиться файлом")))
                } else {
                    // launch returns at once, so the finally block clears downloading while the
                    // picker is still open. The save callback then sets it again while copying.
                    saveLauncher.launch(NorvaTorFileExports.safeName(attachment.filename))
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error.value = e.message ?: l10n("Не удалось загрузить файл")
            } finally {
                downloading.value = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = { ensureFile(false) }, enabled = !downloading.value, modifier = Modifier.weight(1f)) { Text(l10n("Сохранить")) }
            TextButton(onClick = { ensureFile(true) }, enabled = !downloading.value, modifier = Modifier.weight(1f)) { Text(l10n("Поделиться")) }
        }
        if (downloading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Any status is passed through tr before display.
        error.value?.let { Text(tr(it), color = Color.White, modifier = Modifier.padding(8.dp)) }
    }
}
