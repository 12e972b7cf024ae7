package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to the view model receiver; invoke passes no arguments.
 */
internal class NorvaTorSendVoiceRecordingReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "sendVoiceRecording", "sendVoiceRecording()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).sendVoiceRecording()
    }
}
