/*
 * Clears the wallpaper choice by storing None, and keeps scale, scope and the other fields.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorWallpaper

class NorvaTorAppearanceWallpaperNone(
    private val store: NorvaTorAppearanceStore,
) : () -> Unit {
    override fun invoke() {
        store.update { it.copy(wallpaper = NorvaTorWallpaper.None) }
    }
}
