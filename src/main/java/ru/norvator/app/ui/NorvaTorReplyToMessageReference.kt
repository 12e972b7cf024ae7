/*
 * Passes its String argument unchanged to NorvaTorViewModel.replyToMessage; other receiver types
 * throw ClassCastException.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorReplyToMessageReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).replyToMessage(text)
    }
}
