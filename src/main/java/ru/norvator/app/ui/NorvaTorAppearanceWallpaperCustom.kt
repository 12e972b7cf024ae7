/*
 * Sets the stored wallpaper to Custom and changes no other field of the preferences.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorWallpaper

class NorvaTorAppearanceWallpaperCustom(
    private val store: NorvaTorAppearanceStore,
) : () -> Unit {
    override fun invoke() {
        store.update { it.copy(wallpaper = NorvaTorWallpaper.Custom) }
    }
}
