/*
 * A no-argument callback that calls sendVoiceRecording on the receiver, cast to NorvaTorViewModel
 * each time.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorSendVoiceRecordingReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).sendVoiceRecording()
    }
}
