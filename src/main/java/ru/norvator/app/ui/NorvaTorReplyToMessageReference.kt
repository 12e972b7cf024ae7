package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two references are equal only with the same receiver, name, signature and owner.
 */
internal class NorvaTorReplyToMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "replyToMessage", "replyToMessage(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).replyToMessage(text)
    }
}
