package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and descriptor must match forwardSelectedMessage(String); renaming the method breaks the
 * name string.
 */
internal class NorvaTorForwardSelectedMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "forwardSelectedMessage", "forwardSelectedMessage(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(text: String) {
        (receiver as NorvaTorViewModel).forwardSelectedMessage(text)
    }
}
