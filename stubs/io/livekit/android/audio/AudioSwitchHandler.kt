// Stand-in for livekit-android's audio router (see stubs/io/livekit/android/LiveKit.kt): a speaker and
// an earpiece, no audio.
package io.livekit.android.audio

import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler {
    /**
     * Always these two devices here; the real handler lists the devices the phone actually
     * reports.
     */
    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Speakerphone(), AudioDevice.Earpiece())
    var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set
    private val listeners = mutableSetOf<(List<AudioDevice>, AudioDevice?) -> Unit>()

    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
        listeners.forEach { it(availableAudioDevices, audioDevice) }
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
        listener(availableAudioDevices, selectedAudioDevice)
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }
}
