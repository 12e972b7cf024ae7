/*
 * No-argument function that calls toggleVoiceDeafen on the view model passed to its constructor.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleVoiceDeafenRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).toggleVoiceDeafen()
    }
}
