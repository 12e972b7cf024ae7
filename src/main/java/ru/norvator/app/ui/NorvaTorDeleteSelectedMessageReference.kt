/*
 * Calls deleteSelectedMessage on the receiver; the cast to NorvaTorViewModel happens on each
 * invoke, not at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorDeleteSelectedMessageReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).deleteSelectedMessage()
    }
}
