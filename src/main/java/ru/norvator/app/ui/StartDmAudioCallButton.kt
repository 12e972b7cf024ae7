/*
 * Renders a call icon button whose click runs the audio call callback it was built with.
 */
package ru.norvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class StartDmAudioCallButton(private val onStartCurrentDmAudioCall: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onStartCurrentDmAudioCall) {
            // The icon sets no content description, so it has no spoken label.
            Icon(Icons.Default.Call, contentDescription = null)
        }
    }
}
