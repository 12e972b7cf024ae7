package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and "lockVoiceRecording()V" must match the target method.
 */
internal class NorvaTorLockVoiceRecordingReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "lockVoiceRecording", "lockVoiceRecording()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).lockVoiceRecording()
    }
}
