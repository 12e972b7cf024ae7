/*
 * Immutable record of the user's own mute, deafen and camera choices; toggles return changed
 * copies.
 */
package ru.norvator.app.core

data class NorvaTorLocalVoiceIntent(
    val microphoneMuted: Boolean = false,
    val deafened: Boolean = false,
    val cameraEnabled: Boolean = false,
) {
    val microphoneEnabled: Boolean get() = !microphoneMuted && !deafened

    /**
     * Every condition must pass: for example, unmuted and undeafened locally but
     * moderatorMuted=true gives false.
     */
    fun microphoneEnabledWhenPermitted(
        moderatorMuted: Boolean,
        moderatorDeafened: Boolean,
        canPublishMicrophone: Boolean,
    ): Boolean = microphoneEnabled && !moderatorMuted && !moderatorDeafened && canPublishMicrophone
    fun toggleMicrophone(): NorvaTorLocalVoiceIntent = copy(microphoneMuted = !microphoneMuted)
    fun toggleDeafen(): NorvaTorLocalVoiceIntent = copy(deafened = !deafened)
}
