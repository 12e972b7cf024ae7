/*
 * Wraps a NorvaTorViewModel as a suspending three-argument callback that forwards its nullable
 * strings, in order, to deleteCurrentAccount.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteCurrentAccountRef(model: NorvaTorViewModel) : suspend (String?, String?, String?) -> Unit {
    private val receiver: Any? = model
    override suspend fun invoke(p1: String?, p2: String?, p3: String?) {
        (receiver as NorvaTorViewModel).deleteCurrentAccount(p1, p2, p3)
    }
}
