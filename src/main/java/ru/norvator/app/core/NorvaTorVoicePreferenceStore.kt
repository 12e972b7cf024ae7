/*
 * Persists NorvaTorVoicePreferences in a private SharedPreferences file, one key per field. read()
 * rebuilds the settings and normalizes them, and save() normalizes before writing, so stored
 * volumes stay finite and within 0 to 2.
 */
package ru.norvator.app.core

import android.content.Context
import android.content.SharedPreferences

class NorvaTorVoicePreferenceStore(context: Context) {
    /**
     * Saved settings are found only under these key names, so renaming a key makes reads fall back
     * to the defaults.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("norvator_voice", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to the same defaults as NorvaTorVoicePreferences; normalized() repairs
     * stored NaN or out-of-range volumes, e.g. 5f becomes 2f.
     */
    fun read(): NorvaTorVoicePreferences = NorvaTorVoicePreferences(
        noiseSuppression = prefs.getBoolean(KEY_NOISE_SUPPRESSION, true),
        echoCancellation = prefs.getBoolean(KEY_ECHO_CANCELLATION, true),
        autoGainControl = prefs.getBoolean(KEY_AUTO_GAIN_CONTROL, true),
        streamDucking = prefs.getBoolean(KEY_STREAM_DUCKING, true),
        incomingVoiceVolume = prefs.getFloat(KEY_INCOMING_VOICE_VOLUME, 1f),
        streamVolume = prefs.getFloat(KEY_STREAM_VOLUME, 1f),
    ).normalized()

    fun save(value: NorvaTorVoicePreferences) {
        // Normalizing first stores a NaN volume as 1f and 3f as 2f, so later reads return exactly
        // what was written.
        val normalized = value.normalized()
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after save sees the new values.
        prefs.edit()
            .putBoolean(KEY_NOISE_SUPPRESSION, normalized.noiseSuppression)
            .putBoolean(KEY_ECHO_CANCELLATION, normalized.echoCancellation)
            .putBoolean(KEY_AUTO_GAIN_CONTROL, normalized.autoGainControl)
            .putBoolean(KEY_STREAM_DUCKING, normalized.streamDucking)
            .putFloat(KEY_INCOMING_VOICE_VOLUME, normalized.incomingVoiceVolume)
            .putFloat(KEY_STREAM_VOLUME, normalized.streamVolume)
            .apply()
    }

    private companion object {
        const val KEY_NOISE_SUPPRESSION = "noise_suppression"
        const val KEY_ECHO_CANCELLATION = "echo_cancellation"
        const val KEY_AUTO_GAIN_CONTROL = "auto_gain_control"
        const val KEY_STREAM_DUCKING = "stream_ducking"
        const val KEY_INCOMING_VOICE_VOLUME = "incoming_voice_volume"
        const val KEY_STREAM_VOLUME = "stream_volume"
    }
}
