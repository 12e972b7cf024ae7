/*
 * Hands the String argument straight to NorvaTorViewModel.forwardSelectedMessage, casting the
 * receiver on each call.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorForwardSelectedMessageReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).forwardSelectedMessage(text)
    }
}
