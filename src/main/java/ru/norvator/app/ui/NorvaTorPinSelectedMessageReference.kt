package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and "()V" descriptor must track pinSelectedMessage's actual signature.
 */
internal class NorvaTorPinSelectedMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "pinSelectedMessage", "pinSelectedMessage()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).pinSelectedMessage()
    }
}
