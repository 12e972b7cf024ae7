package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name string differs from the class name; it must match addReactionToSelectedMessage exactly.
 */
internal class NorvaTorAddReactionReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "addReactionToSelectedMessage", "addReactionToSelectedMessage(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(emoji: String) {
        (receiver as NorvaTorViewModel).addReactionToSelectedMessage(emoji)
    }
}
