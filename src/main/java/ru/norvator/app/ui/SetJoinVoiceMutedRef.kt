package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Z in the descriptor is the single Boolean, passed straight through.
 */
private class SetJoinVoiceMutedRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "setJoinVoiceMuted",
    "setJoinVoiceMuted(Z)V",
    0,
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).setJoinVoiceMuted(p1)
    }
}
