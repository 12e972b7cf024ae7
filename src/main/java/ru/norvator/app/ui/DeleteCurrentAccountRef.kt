package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4 counts the three strings plus the Continuation that ends the suspend descriptor.
 */
private class DeleteCurrentAccountRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    4,
    model,
    NorvaTorViewModel::class.java,
    "deleteCurrentAccount",
    "deleteCurrentAccount(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (String, String, String) -> Unit {
    override suspend fun invoke(p1: String, p2: String, p3: String) {
        (receiver as NorvaTorViewModel).deleteCurrentAccount(p1, p2, p3)
    }
}
