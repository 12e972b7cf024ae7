/*
 * Suspending four-string callback that passes its arguments unchanged and in order to
 * NorvaTorViewModel.reportMessage, suspending until that call returns.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReportMessageRef(model: NorvaTorViewModel) : suspend (String, String, String, String) -> Unit {
    private val receiver: Any? = model
    override suspend fun invoke(p1: String, p2: String, p3: String, p4: String) {
        (receiver as NorvaTorViewModel).reportMessage(p1, p2, p3, p4)
    }
}
