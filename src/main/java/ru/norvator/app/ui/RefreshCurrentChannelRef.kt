package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference with arity 0; the descriptor names a no-argument, void refreshCurrentChannel.
 */
internal class RefreshCurrentChannelRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "refreshCurrentChannel",
    "refreshCurrentChannel()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).refreshCurrentChannel()
    }
}
