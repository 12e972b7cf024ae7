package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is the Continuation alone, since the suspend method takes no other arguments.
 */
private class RequestDeleteSmsCodeRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "requestDeleteSmsCode",
    "requestDeleteSmsCode(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend () -> Unit {
    override suspend fun invoke() {
        (receiver as NorvaTorViewModel).requestDeleteSmsCode()
    }
}
