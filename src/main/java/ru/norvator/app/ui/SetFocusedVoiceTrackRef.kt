package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The parameter is nullable, and null is passed through to setFocusedVoiceTrack unchanged.
 */
private class SetFocusedVoiceTrackRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "setFocusedVoiceTrack",
    "setFocusedVoiceTrack(Ljava/lang/String;)V",
    0,
), Function1<String?, Unit> {
    override fun invoke(p1: String?) {
        (receiver as NorvaTorViewModel).setFocusedVoiceTrack(p1)
    }
}
