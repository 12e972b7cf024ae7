/*
 * Play/pause button for a voice attachment, driven by three shared Compose states: the player, the
 * playing flag and the prepared flag. The button is enabled only while the prepared flag is true.
 * Each click pauses or starts the player and flips the playing flag, and the icon shows pause
 * while playing.
 */
package ru.norvator.app.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.ui.theme.mobileText

internal class VoiceAttachmentButton(
    private val playerState: MutableState<MediaPlayer?>,
    private val playingState: MutableState<Boolean>,
    private val row: RowScope,
    private val preparedState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // If the player state is null, the click returns early and the playing flag is left
        // unchanged.
        IconButton(
            onClick = {
                val player = playerState.value ?: return@IconButton
                if (playingState.value) {
                    runCatching { player.pause() }
                    playingState.value = false
                } else {
                    runCatching { player.start() }
                    playingState.value = true
                }
            },
            modifier = Modifier.size(42.dp),
            enabled = preparedState.value
        ) {
            // The icon reads the same playing flag that the click writes, so the icon changes
            // after each click.
            Icon(
                imageVector = if (playingState.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = mobileText
            )
        }
    }
}
