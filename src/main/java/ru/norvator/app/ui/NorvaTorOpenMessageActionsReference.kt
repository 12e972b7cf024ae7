package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String parameter of openMessageActions.
 */
internal class NorvaTorOpenMessageActionsReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "openMessageActions", "openMessageActions(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).openMessageActions(text)
    }
}
