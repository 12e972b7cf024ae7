package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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

/** The opened attachment over the screen. */
@Composable
internal fun NorvaTorMediaViewer(
    attachment: NorvaTorMessageAttachment,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(attachment.filename) },
        text = { AsyncImage(model = attachment.url, contentDescription = attachment.filename, modifier = Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(l10n("Закрыть")) } },
    )
}
