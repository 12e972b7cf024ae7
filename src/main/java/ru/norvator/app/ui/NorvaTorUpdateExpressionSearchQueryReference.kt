/*
 * Passes each query string to NorvaTorViewModel.updateExpressionSearchQuery; a receiver of another
 * type throws ClassCastException.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorUpdateExpressionSearchQueryReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(query: String) {
        (receiver as NorvaTorViewModel).updateExpressionSearchQuery(query)
    }
}
