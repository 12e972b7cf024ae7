/*
 * Plays short notification sounds for voice and message events through a SoundPool. Every sound
 * resource starts loading when the player is constructed. A load-complete listener records which
 * sample ids loaded successfully. Each play request waits in a background coroutine for that
 * record and then plays. close cancels the waiting coroutines and releases the pool.
 */
package ru.norvator.app.core

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.Closeable
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.norvator.app.R

class NorvaTorVoiceFeedbackPlayer(context: Context) : Closeable {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Synchronized because the load listener and the play coroutines on Dispatchers.Default reach
     * it from different threads.
     */
    private val loadedSamples = Collections.synchronizedSet(mutableSetOf<Int>())
    internal val soundPool: SoundPool =
        SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()

    /**
     * Loading is asynchronous, so a sample id returned here may not be playable yet. That is why
     * play polls loadedSamples.
     */
    private val sampleIds = FeedbackSound.entries.associateWith { sound ->
        soundPool.load(appContext, sound.resId, 1)
    }

    init {
        // Status 0 marks a successful load. A failed sample is never added, so play waits the full
        // timeout before its last attempt.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loadedSamples.add(sampleId)
        }
    }

    fun playConnected() = play(FeedbackSound.UserJoin)

    fun playDisconnected() = play(FeedbackSound.VoiceDisconnect)

    /**
     * Uses the same sound as playConnected.
     */
    fun playParticipantJoined() = play(FeedbackSound.UserJoin)

    fun playParticipantLeft() = play(FeedbackSound.UserLeave)

    fun playVideoEnabled() = play(FeedbackSound.CameraOn)

    fun playVideoDisabled() = play(FeedbackSound.CameraOff)

    fun playIncomingMessage() = play(FeedbackSound.Message)

    fun playScreenShareEnabled() = play(FeedbackSound.ScreenShareStart)

    fun playScreenShareDisabled() = play(FeedbackSound.ScreenShareStop)

    private fun play(sound: FeedbackSound) {
        val id = sampleIds[sound] ?: return
        scope.launch {
            // Give the sample a short time to finish loading, then try to play it anyway.
            repeat(20) {
                // Twenty checks 25 ms apart give about 500 ms of waiting before the fallback play
                // below.
                if (loadedSamples.contains(id)) {
                    // Plays at full left and right volume with priority 1, no loop and normal
                    // rate. Any exception is swallowed.
                    runCatching { soundPool.play(id, 1f, 1f, 1, 0, 1f) }
                    return@launch
                }
                delay(25)
            }
            runCatching { soundPool.play(id, 1f, 1f, 1, 0, 1f) }
        }
    }

    override fun close() {
        // Cancelling first stops pending play coroutines before the pool they would use is
        // released.
        scope.cancel()
        runCatching { soundPool.release() }
    }

    /**
     * Each entry's raw resource is loaded once, and the entries are the keys of sampleIds.
     */
    private enum class FeedbackSound(val resId: Int) {
        UserJoin(R.raw.user_join),
        UserLeave(R.raw.user_leave),
        VoiceDisconnect(R.raw.voice_disconnect),
        CameraOn(R.raw.camera_on),
        CameraOff(R.raw.camera_off),
        Message(R.raw.message),
        ScreenShareStart(R.raw.stream_start),
        ScreenShareStop(R.raw.stream_stop),
    }
}
