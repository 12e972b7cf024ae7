package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names NorvaTorExpressionTab by full path; moving that class requires updating it.
 */
internal class NorvaTorSetExpressionTabReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "setExpressionTab", "setExpressionTab(Lru/norvator/app/ui/NorvaTorExpressionTab;)V", 0), (NorvaTorExpressionTab) -> Unit {
    override fun invoke(tab: NorvaTorExpressionTab) {
        (receiver as NorvaTorViewModel).setExpressionTab(tab)
    }
}
