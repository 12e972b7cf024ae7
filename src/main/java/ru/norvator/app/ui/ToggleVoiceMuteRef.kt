/*
 * No-argument function that calls toggleVoiceMute on the view model passed to its constructor.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleVoiceMuteRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).toggleVoiceMute()
    }
}
