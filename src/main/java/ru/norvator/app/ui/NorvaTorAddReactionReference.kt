/*
 * Forwards each emoji string to NorvaTorViewModel.addReactionToSelectedMessage; a receiver of any
 * other type throws ClassCastException.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorAddReactionReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        (receiver as NorvaTorViewModel).addReactionToSelectedMessage(emoji)
    }
}
