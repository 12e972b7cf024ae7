/*
 * Float callback that forwards each new blur value to the store as a BlurUpdate.
 */
package ru.norvator.app.ui

class BlurChanged(
    private val store: NorvaTorAppearanceStore
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        store.update(BlurUpdate(value))
    }
}
