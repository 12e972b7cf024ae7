package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike MainTab, AppLanguage lives in this ui package, as the descriptor shows.
 */
private class SetLanguageRef(model: NorvaTorViewModel) : FunctionReferenceImpl(
    1,
    model,
    NorvaTorViewModel::class.java,
    "setLanguage",
    "setLanguage(Lru/norvator/app/ui/AppLanguage;)V",
    0,
), Function1<AppLanguage, Unit> {
    override fun invoke(p1: AppLanguage) {
        (receiver as NorvaTorViewModel).setLanguage(p1)
    }
}
