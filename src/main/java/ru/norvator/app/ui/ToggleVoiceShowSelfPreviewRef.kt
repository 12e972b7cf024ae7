package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero arity; the name and descriptor strings must change together if the method is renamed.
 */
private class ToggleVoiceShowSelfPreviewRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "toggleVoiceShowSelfPreview",
    "toggleVoiceShowSelfPreview()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).toggleVoiceShowSelfPreview()
    }
}
