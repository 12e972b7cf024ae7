/*
 * One-argument function that passes its Boolean straight to setJoinVoiceMuted on the view model
 * given at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetJoinVoiceMutedRef(model: NorvaTorViewModel) : Function1<Boolean, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: Boolean) {
        (receiver as NorvaTorViewModel).setJoinVoiceMuted(p1)
    }
}
