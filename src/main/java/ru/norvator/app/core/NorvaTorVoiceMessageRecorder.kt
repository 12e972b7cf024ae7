/*
 * Records a voice message from the microphone into an AAC .m4a file under the app cache and
 * publishes live recording state (duration, an 18-bar waveform preview, lock and sending flags)
 * through a StateFlow. start prepares a MediaRecorder and launches a loop that polls the
 * recorder's peak amplitude every 120 ms. Calls to lock, cancel or send that arrive while start is
 * still running are stored in volatile flags and replayed once start finishes. finish stops the
 * recorder and either deletes the file or returns a draft with the file, rounded-up seconds and a
 * 96-value waveform string, while close tears everything down and deletes the file.
 */
package ru.norvator.app.core

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A recording shorter than this many milliseconds is deleted by finish instead of becoming a
 * draft.
 */
private const val MIN_RECORDING_MS = 350L
private const val VOICE_PREVIEW_BAR_COUNT = 18
private const val VOICE_WAVEFORM_BUCKET_COUNT = 96
/**
 * Lower clamp for each encoded waveform value on the 0 to 255 scale.
 */
private const val MIN_WAVEFORM_BAR_VALUE = 12

class NorvaTorVoiceMessageRecorder(
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps the scope usable after one sampling job fails or is cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(NorvaTorVoiceRecordingState())
    val state: StateFlow<NorvaTorVoiceRecordingState> = _state.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var amplitudeJob: Job? = null
    /**
     * Zero means no active recording, which makes elapsedDurationMs report 0.
     */
    private var recordingStartedAtMs: Long = 0L
    /**
     * Peak readings appended by the sampling job; finish reads them only after joining that job,
     * so the list is not being appended to at that point.
     */
    private val amplitudeSamples = mutableListOf<Int>()
    /**
     * True while start is configuring the recorder; lock, cancel and send check it and store their
     * request instead of acting.
     */
    @Volatile
    private var isStarting = false
    // Lock and finish requests that arrive while the recorder is still starting are queued here.
    @Volatile
    private var pendingFinishSend: Boolean? = null
    /**
     * Set by lock during start and applied once the state shows recording.
     */
    @Volatile
    private var pendingLock = false

    suspend fun start() {
        withContext(Dispatchers.IO) {
            // A second start is ignored while recording, while a send is in progress, or while
            // another start is still configuring.
            if (recorder != null || _state.value.isSending || isStarting) {
                return@withContext
            }
            isStarting = true

            val targetDirectory = File(appContext.cacheDir, "voice-messages").apply {
                mkdirs()
            }
            val targetFile = File(
                targetDirectory,
                "voice-message-${System.currentTimeMillis()}.m4a",
            )
            val nextRecorder = MediaRecorder()
            // MediaRecorder requires source, then format, then encoder and file, before prepare
            // and start.
            val startFailure = runCatching {
                nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                nextRecorder.setAudioEncodingBitRate(48_000)
                nextRecorder.setAudioSamplingRate(44_100)
                nextRecorder.setOutputFile(targetFile.absolutePath)
                nextRecorder.prepare()
                nextRecorder.start()
            }.exceptionOrNull()

            // Queued requests are cleared so they do not replay on a later start, and the partial
            // file is removed before the error reaches the caller.
            if (startFailure != null) {
                isStarting = false
                pendingFinishSend = null
                pendingLock = false
                runCatching { nextRecorder.reset() }
                runCatching { nextRecorder.release() }
                targetFile.delete()
                throw startFailure
            }

            // The recorder must be stored before sampling starts, because the sampling loop runs
            // only while recorder still refers to this instance.
            recorder = nextRecorder
            outputFile = targetFile
            recordingStartedAtMs = System.currentTimeMillis()
            amplitudeSamples.clear()
            _state.value = NorvaTorVoiceRecordingState(
                isRecording = true,
                waveformPreview = List(VOICE_PREVIEW_BAR_COUNT) { 0.18f },
            )
            startAmplitudeSampling(nextRecorder)

            // isStarting is reset before replaying, otherwise lock and finish would just queue
            // themselves again; lock runs first so it applies while the state is still recording.
            val shouldLockAfterStart = pendingLock
            val queuedFinish = pendingFinishSend
            pendingLock = false
            pendingFinishSend = null
            isStarting = false

            if (shouldLockAfterStart) {
                lock()
            }
            // true replays a send and false a cancel; the draft returned by finish is not used
            // here.
            if (queuedFinish != null) {
                finish(queuedFinish)
            }
        }
    }

    fun lock() {
        if (isStarting) {
            pendingLock = true
            return
        }
        // Locking has no effect unless a recording is in progress.
        _state.update { current ->
            if (!current.isRecording) current else current.copy(isLocked = true)
        }
    }

    suspend fun cancel() {
        // Writing false here replaces any earlier queued send, so the last request made during
        // start wins.
        if (isStarting) {
            pendingFinishSend = false
            return
        }
        finish(shouldSend = false)
    }

    suspend fun send(): NorvaTorVoiceMessageDraft? {
        // Returns null both when the send is queued and when finish discards the recording.
        if (isStarting) {
            pendingFinishSend = true
            return null
        }
        return finish(shouldSend = true)
    }

    fun close() {
        // The sampling job is cancelled without waiting; cleanupRecorder then stops the recorder,
        // deletes the file and publishes the default state.
        amplitudeJob?.cancel()
        amplitudeJob = null
        isStarting = false
        pendingFinishSend = null
        pendingLock = false
        cleanupRecorder(deleteFile = true)
    }

    private fun startAmplitudeSampling(activeRecorder: MediaRecorder) {
        amplitudeJob?.cancel()
        amplitudeJob = scope.launch {
            while (isActive && recorder === activeRecorder) {
                delay(120L)
                // Each maxAmplitude call reports the peak since the previous call; a failed read
                // counts as 0.
                amplitudeSamples += runCatching { activeRecorder.maxAmplitude }
                    .getOrDefault(0)
                    .coerceAtLeast(0)
                val durationSeconds = elapsedDurationSeconds()
                _state.update { current ->
                    if (!current.isRecording) {
                        current
                    } else {
                        current.copy(
                            durationSeconds = durationSeconds,
                            waveformPreview = buildPreviewWaveform(amplitudeSamples),
                        )
                    }
                }
            }
        }
    }

    private suspend fun finish(shouldSend: Boolean): NorvaTorVoiceMessageDraft? {
        return withContext(Dispatchers.IO) {
            // Without a recorder there is nothing to finish, so the call returns null.
            val activeRecorder = recorder ?: return@withContext null
            _state.update { current ->
                if (!current.isRecording) current else current.copy(isSending = shouldSend)
            }
            amplitudeJob?.cancelAndJoin()
            amplitudeJob = null

            val recordedFile = outputFile
            val durationMs = elapsedDurationMs()
            // Rounded up with a minimum of 1, so 2100 ms gives 3 seconds.
            val durationSeconds = ceil(durationMs / 1000.0).toInt().coerceAtLeast(1)
            // Starts as failed when cancelling, so a cancelled recording always lands in the
            // delete branch below.
            var finalizeFailed = !shouldSend

            // stop can throw when too little audio was captured, and that case also discards the
            // file.
            val stopResult = runCatching { activeRecorder.stop() }
            if (stopResult.isFailure) {
                finalizeFailed = true
            }
            runCatching { activeRecorder.reset() }
            runCatching { activeRecorder.release() }
            recorder = null

            val draft = if (
                !shouldSend ||
                recordedFile == null ||
                !recordedFile.exists() ||
                durationMs < MIN_RECORDING_MS ||
                recordedFile.length() <= 0L ||
                finalizeFailed
            ) {
                if (recordedFile != null) {
                    recordedFile.delete()
                }
                null
            } else {
                NorvaTorVoiceMessageDraft(
                    file = recordedFile,
                    durationSeconds = durationSeconds,
                    waveform = encodeWaveform(amplitudeSamples),
                )
            }

            // Fields and state are reset whether or not a draft was produced.
            outputFile = null
            recordingStartedAtMs = 0L
            amplitudeSamples.clear()
            _state.value = NorvaTorVoiceRecordingState()
            draft
        }
    }

    private fun cleanupRecorder(deleteFile: Boolean) {
        val currentRecorder = recorder
        recorder = null
        isStarting = false
        pendingFinishSend = null
        pendingLock = false
        runCatching { currentRecorder?.stop() }
        runCatching { currentRecorder?.reset() }
        runCatching { currentRecorder?.release() }
        if (deleteFile) {
            outputFile?.delete()
        }
        outputFile = null
        recordingStartedAtMs = 0L
        amplitudeSamples.clear()
        _state.value = NorvaTorVoiceRecordingState()
    }

    /**
     * Rounds up with a minimum of 1, so even 0 ms shows 1 second.
     */
    private fun elapsedDurationSeconds(): Int =
        ceil(elapsedDurationMs() / 1000.0).toInt().coerceAtLeast(1)

    private fun elapsedDurationMs(): Long {
        if (recordingStartedAtMs <= 0L) return 0L
        return (System.currentTimeMillis() - recordingStartedAtMs).coerceAtLeast(0L)
    }

    private fun buildPreviewWaveform(samples: List<Int>): List<Float> {
        if (samples.isEmpty()) return List(VOICE_PREVIEW_BAR_COUNT) { 0.18f }
        val sampled = sampleAmplitudeBuckets(samples, VOICE_PREVIEW_BAR_COUNT)
        return sampled
    }

    private fun encodeWaveform(samples: List<Int>): String? {
        // With no samples the draft carries a null waveform.
        if (samples.isEmpty()) return null
        val sampled = sampleAmplitudeBuckets(samples, VOICE_WAVEFORM_BUCKET_COUNT)
        // Each fraction is scaled to 0 to 255, for example 0.5 becomes 128, and the values are
        // joined as comma-separated text.
        return sampled
            .map { (it * 255f).roundToInt().coerceIn(MIN_WAVEFORM_BAR_VALUE, 255) }
            .joinToString(",")
    }

    private fun sampleAmplitudeBuckets(samples: List<Int>, bucketCount: Int): List<Float> {
        // The loudest sample sets the scale; an all-zero list uses 1 to avoid dividing by zero.
        val maxAmplitude = samples.maxOrNull()?.takeIf { it > 0 } ?: 1
        return List(bucketCount) { index ->
            val start = (samples.size * index) / bucketCount
            // Every bucket holds at least one sample, so with 10 samples and 18 buckets buckets 0
            // and 1 both cover sample 0, while 200 samples over 96 buckets gives bucket 0 samples
            // 0 and 1.
            val end = ((samples.size * (index + 1)) / bucketCount).coerceAtLeast(start + 1)
            val bucket = samples.subList(
                start.coerceAtMost(samples.lastIndex),
                end.coerceAtMost(samples.size),
            )
            // Each bar is the bucket peak divided by the overall peak, kept between 0.18 and 1.
            val bucketPeak = bucket.maxOrNull() ?: 0
            (bucketPeak.toFloat() / maxAmplitude.toFloat()).coerceIn(0.18f, 1f)
        }
    }
}
