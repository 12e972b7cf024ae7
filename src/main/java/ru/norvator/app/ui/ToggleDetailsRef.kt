/*
 * One-argument function that passes its Boolean unchanged to toggleDetails on the view model given
 * at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleDetailsRef(model: NorvaTorViewModel) : Function1<Boolean, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).toggleDetails(p1)
    }
}
