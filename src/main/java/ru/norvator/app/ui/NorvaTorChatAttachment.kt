package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.norvator.app.core.NorvaTorMessageAttachment

/** An attachment in a message: an image as a preview, anything else by its name; a tap opens it. */
@Composable
internal fun NorvaTorChatAttachment(
    attachment: NorvaTorMessageAttachment,
    onOpenMedia: (NorvaTorMessageAttachment) -> Unit,
) {
    if (attachment.contentType?.startsWith("image/") == true) {
        AsyncImage(
            model = attachment.url,
            contentDescription = attachment.filename,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { onOpenMedia(attachment) },
        )
    } else {
        TextButton(onClick = { onOpenMedia(attachment) }) { Text(attachment.filename) }
    }
}

/** The opened attachment over the whole screen, with saving and sharing it. */
@Composable
internal fun NorvaTorMediaViewer(
    attachment: NorvaTorMessageAttachment,
    onDismiss: () -> Unit,
) {
    NorvaTorFullscreenDialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxSize().background(Color.Black).testTag("media-viewer")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(attachment.filename, color = Color.White, modifier = Modifier.weight(1f).padding(12.dp))
                TextButton(onClick = onDismiss) { Text(l10n("Закрыть")) }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (attachment.contentType?.startsWith("image/") == true) {
                    AsyncImage(model = attachment.url, contentDescription = attachment.filename, modifier = Modifier.fillMaxWidth())
                }
            }
            NorvaTorFileExportActions(attachment)
        }
    }
}
