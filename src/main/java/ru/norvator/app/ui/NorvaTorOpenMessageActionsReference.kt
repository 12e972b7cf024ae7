/*
 * Passes its String argument to NorvaTorViewModel.openMessageActions, casting the receiver on
 * every invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorOpenMessageActionsReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).openMessageActions(text)
    }
}
