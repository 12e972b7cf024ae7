package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches sendMessage taking no arguments, per its "()V" descriptor.
 */
internal class NorvaTorSendMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "sendMessage", "sendMessage()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).sendMessage()
    }
}
