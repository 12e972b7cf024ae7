/*
 * One-argument function that hands the chosen AppLanguage to setLanguage on the view model passed
 * to its constructor.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetLanguageRef(model: NorvaTorViewModel) : Function1<AppLanguage, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: AppLanguage) {
        (receiver as NorvaTorViewModel).setLanguage(p1)
    }
}
