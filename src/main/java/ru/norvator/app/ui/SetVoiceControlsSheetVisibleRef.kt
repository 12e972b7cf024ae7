package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the visibility flag unchanged; the descriptor (Z)V means one Boolean and no result.
 */
private class SetVoiceControlsSheetVisibleRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "setVoiceControlsSheetVisible",
    "setVoiceControlsSheetVisible(Z)V",
    0,
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).setVoiceControlsSheetVisible(p1)
    }
}
