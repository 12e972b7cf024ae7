/*
 * No-argument function that calls openSettings on the view model given at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSettingsRef(model: NorvaTorViewModel) : Function0<Unit> {
    private val receiver: Any? = model
    override fun invoke() {
        (receiver as NorvaTorViewModel).openSettings()
    }
}
