/*
 * Suspending three-string callback that forwards its arguments in order to reportUser on the view
 * model supplied at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReportUserRef(model: NorvaTorViewModel) : suspend (String, String, String) -> Unit {
    private val receiver: Any? = model
    override suspend fun invoke(p1: String, p2: String, p3: String) {
        (receiver as NorvaTorViewModel).reportUser(p1, p2, p3)
    }
}
