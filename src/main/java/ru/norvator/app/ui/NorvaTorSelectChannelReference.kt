package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the descriptor must both match selectChannel's String parameter.
 */
internal class NorvaTorSelectChannelReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "selectChannel", "selectChannel(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(channel: String) {
        (receiver as NorvaTorViewModel).selectChannel(channel)
    }
}
