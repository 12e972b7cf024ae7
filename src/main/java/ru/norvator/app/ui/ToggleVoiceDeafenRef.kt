package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to the given model at construction; each invoke calls toggleVoiceDeafen on it.
 */
private class ToggleVoiceDeafenRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "toggleVoiceDeafen",
    "toggleVoiceDeafen()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).toggleVoiceDeafen()
    }
}
