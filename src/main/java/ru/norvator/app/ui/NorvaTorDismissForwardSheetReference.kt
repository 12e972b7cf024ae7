/*
 * A no-argument callback that invokes dismissForwardSheet; a receiver that is not a
 * NorvaTorViewModel fails only when invoked.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorDismissForwardSheetReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).dismissForwardSheet()
    }
}
