package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches register taking no arguments, per "register()V".
 */
internal class NorvaTorRegisterReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, NorvaTorViewModel::class.java, "register", "register()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).register()
    }
}
