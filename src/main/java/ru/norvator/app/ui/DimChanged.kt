/*
 * Float callback that forwards each new dim value to the store as a DimUpdate.
 */
package ru.norvator.app.ui

class DimChanged(
    private val store: NorvaTorAppearanceStore
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        store.update(DimUpdate(value))
    }
}
