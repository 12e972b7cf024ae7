/*
 * A callable action that sets the store's appearance material to the one it was given and keeps
 * every other preference.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearanceMaterial

class SelectMaterialAction(
    private val store: NorvaTorAppearanceStore,
    private val material: NorvaTorAppearanceMaterial,
) : () -> Unit {
    override fun invoke() {
        store.update {
            it.copy(material = material)
        }
    }
}
