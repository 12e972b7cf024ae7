package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke throws ClassCastException unless the receiver is a NorvaTorViewModel.
 */
internal class NorvaTorCancelVoiceRecordingReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).cancelVoiceRecording()
    }
}
