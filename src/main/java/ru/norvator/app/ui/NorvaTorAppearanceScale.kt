/*
 * Writes the given wallpaper scale into stored preferences without clamping or validating it.
 */
package ru.norvator.app.ui

class NorvaTorAppearanceScale(
    private val store: NorvaTorAppearanceStore,
) : (Float) -> Unit {
    override fun invoke(scale: Float) {
        store.update { it.copy(wallpaperScale = scale) }
    }
}
