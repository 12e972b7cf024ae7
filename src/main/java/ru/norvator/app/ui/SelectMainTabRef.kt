package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.norvator.app.data.MainTab

/**
 * The descriptor names MainTab from the data package, not the ui package.
 */
internal class SelectMainTabRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "selectMainTab",
    "selectMainTab(Lru/norvator/app/data/MainTab;)V",
    0,
), Function1<MainTab, Unit> {
    override fun invoke(p1: MainTab) {
        (receiver as NorvaTorViewModel).selectMainTab(p1)
    }
}
