package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Query text is forwarded unchanged; arity 1 and descriptor match
 * updateExpressionSearchQuery(String).
 */
internal class NorvaTorUpdateExpressionSearchQueryReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "updateExpressionSearchQuery", "updateExpressionSearchQuery(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(query: String) {
        (receiver as NorvaTorViewModel).updateExpressionSearchQuery(query)
    }
}
