/*
 * Boolean callback that forwards each new reduced-motion flag to the store as a
 * ReducedMotionUpdate.
 */
package ru.norvator.app.ui

class ReducedMotionChanged(
    private val store: NorvaTorAppearanceStore
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        store.update(ReducedMotionUpdate(value))
    }
}
