package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names NorvaTorExpressionTab by full path; moving that class requires updating it.
 */
internal class NorvaTorSetExpressionTabReference(
    private val receiver: Any,
) : (NorvaTorExpressionTab) -> Unit {
    override fun invoke(tab: NorvaTorExpressionTab) {
        (receiver as NorvaTorViewModel).setExpressionTab(tab)
    }
}
