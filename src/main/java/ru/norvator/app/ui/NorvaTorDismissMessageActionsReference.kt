package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke casts receiver to NorvaTorViewModel; any other receiver throws ClassCastException.
 */
internal class NorvaTorDismissMessageActionsReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).dismissMessageActions()
    }
}
