package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke throws ClassCastException unless the receiver is a NorvaTorViewModel.
 */
internal class NorvaTorCancelVoiceRecordingReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "cancelVoiceRecording", "cancelVoiceRecording()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).cancelVoiceRecording()
    }
}
