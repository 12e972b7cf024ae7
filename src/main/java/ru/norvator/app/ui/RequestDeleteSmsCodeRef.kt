/*
 * Suspending no-argument callback that awaits requestDeleteSmsCode on the view model passed to the
 * constructor.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RequestDeleteSmsCodeRef(model: NorvaTorViewModel) : suspend () -> Unit {
    private val receiver: Any? = model
    override suspend fun invoke() {
        (receiver as NorvaTorViewModel).requestDeleteSmsCode()
    }
}
