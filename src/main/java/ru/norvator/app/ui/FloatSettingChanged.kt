/*
 * Float callback that wraps each incoming value in NorvaTorAppearanceOpacity and hands it to the store's
 * update.
 */
package ru.norvator.app.ui

class FloatSettingChanged(
    private val store: NorvaTorAppearanceStore
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        store.update(NorvaTorAppearanceOpacity(value))
    }
}
