/*
 * A no-argument callback that calls openForwardSheet on the receiver, cast to NorvaTorViewModel.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorOpenForwardSheetReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).openForwardSheet()
    }
}
