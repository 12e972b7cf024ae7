/*
 * One-argument function that passes its Boolean unchanged to setVoiceControlsSheetVisible on the
 * view model supplied at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetVoiceControlsSheetVisibleRef(model: NorvaTorViewModel) : Function1<Boolean, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).setVoiceControlsSheetVisible(p1)
    }
}
