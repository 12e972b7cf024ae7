/*
 * One-argument function that passes the chosen MainTab straight to selectMainTab on the view model
 * stored at construction.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.norvator.app.data.MainTab

internal class SelectMainTabRef(model: NorvaTorViewModel) : Function1<MainTab, Unit> {
    private val receiver: Any? = model
    override fun invoke(p1: MainTab) {
        (receiver as NorvaTorViewModel).selectMainTab(p1)
    }
}
