/*
 * Passes the given text to NorvaTorViewModel.beginEditingMessage; invoke throws ClassCastException
 * if the receiver is another type.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorBeginEditingMessageReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).beginEditingMessage(text)
    }
}
