package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to toggleDetails; arity 1 and the descriptor must match its single Boolean
 * parameter.
 */
internal class ToggleDetailsRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "toggleDetails",
    "toggleDetails(Z)V",
    0,
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).toggleDetails(p1)
    }
}
