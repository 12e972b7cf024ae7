package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and descriptor strings feed reference equality and toString.
 */
internal class OpenSettingsRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    0,
    model,
    NorvaTorViewModel::class.java,
    "openSettings",
    "openSettings()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).openSettings()
    }
}
