package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke casts receiver to NorvaTorViewModel; any other receiver throws ClassCastException.
 */
internal class NorvaTorDismissMessageActionsReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "dismissMessageActions", "dismissMessageActions()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).dismissMessageActions()
    }
}
