/*
 * Holds one wallpaper chosen at construction and stores that choice each time it is invoked.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorWallpaper

class NorvaTorAppearanceWallpaperChoice(
    private val store: NorvaTorAppearanceStore,
    private val wallpaper: NorvaTorWallpaper,
) : () -> Unit {
    override fun invoke() {
        store.update { it.copy(wallpaper = wallpaper) }
    }
}
