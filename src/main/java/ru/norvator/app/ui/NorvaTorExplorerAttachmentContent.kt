/*
 * Renders an attachment label inside a caller's Row: an attach-file icon, an 8dp gap, then the
 * filename.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorMessageAttachment

// Button content for an attachment: file icon followed by the file name.
@Composable
internal fun RowScope.NorvaTorExplorerAttachmentContent(
    attachment: NorvaTorMessageAttachment,
) {
    // With a null contentDescription the icon is treated as decorative, so accessibility services
    // rely on the filename text.
    Icon(imageVector = Icons.Rounded.AttachFile, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    // The filename is shown exactly as stored on the attachment.
    Text(attachment.filename)
}
