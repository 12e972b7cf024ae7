/*
 * A no-argument callback that calls cancelEditing on the receiver, which must be a
 * NorvaTorViewModel.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorCancelEditingReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).cancelEditing()
    }
}
