package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Separate from openSettings; both are zero-arity calls on the same bound model.
 */
private class OpenVoiceSettingsRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "openVoiceSettings",
    "openVoiceSettings()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).openVoiceSettings()
    }
}
