/*
 * No-argument function that forwards each call to openVoiceSettings on the view model it was built
 * with.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenVoiceSettingsRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).openVoiceSettings()
    }
}
