/*
 * A no-argument callback that calls lockVoiceRecording on the receiver, cast to NorvaTorViewModel.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorLockVoiceRecordingReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).lockVoiceRecording()
    }
}
