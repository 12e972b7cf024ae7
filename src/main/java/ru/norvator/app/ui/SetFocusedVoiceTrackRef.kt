/*
 * One-argument function that forwards its nullable String unchanged, null included, to
 * setFocusedVoiceTrack on the stored view model.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetFocusedVoiceTrackRef(model: NorvaTorViewModel) : Function1<String?, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: String?) {
        (receiver as NorvaTorViewModel).setFocusedVoiceTrack(p1)
    }
}
