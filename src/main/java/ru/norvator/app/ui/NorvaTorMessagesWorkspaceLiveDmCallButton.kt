/*
 * Shows a video-camera icon button that calls onStartCurrentDmVideoCall on tap. The icon has a
 * null contentDescription, so it gives accessibility services no label.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun NorvaTorMessagesWorkspaceLiveDmCallButton(onStartCurrentDmVideoCall: () -> Unit) {
    IconButton(
        onClick = onStartCurrentDmVideoCall,
        content = { Icon(Icons.Filled.Videocam, contentDescription = null) }
    )
}
