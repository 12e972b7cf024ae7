/*
 * Disposable-effect cleanup that stops and releases the media player, then clears the shared
 * player state.
 */
package ru.norvator.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VoicePlayerDisposable(
    private val scope: DisposableEffectScope,
    private val mediaPlayer: MediaPlayer,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Failures while stopping or releasing the player are ignored.
        runCatching { mediaPlayer.stop() }
        runCatching { mediaPlayer.release() }
        // The state is cleared last, so a play button that reads this state returns early instead
        // of using the released player.
        playerState.value = null
    }
}
