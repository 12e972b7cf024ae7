package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Holds the view model as receiver; invoke forwards with no arguments.
 */
internal class NorvaTorCancelReplyReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "cancelReply", "cancelReply()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).cancelReply()
    }
}
