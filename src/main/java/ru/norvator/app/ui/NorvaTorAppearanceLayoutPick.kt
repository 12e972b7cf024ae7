/*
 * Stores one fixed navigation layout each time it is invoked, and keeps the other preferences as
 * they are.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorNavigationLayout

class NorvaTorAppearanceLayoutPick(
    private val store: NorvaTorAppearanceStore,
    private val layout: NorvaTorNavigationLayout,
) : () -> Unit {
    override fun invoke() {
        store.update { it.copy(navigation = layout) }
    }
}
