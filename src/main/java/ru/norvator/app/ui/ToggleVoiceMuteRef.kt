package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no argument; unlike setJoinVoiceMuted, the target state is not passed in.
 */
private class ToggleVoiceMuteRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "toggleVoiceMute",
    "toggleVoiceMute()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).toggleVoiceMute()
    }
}
