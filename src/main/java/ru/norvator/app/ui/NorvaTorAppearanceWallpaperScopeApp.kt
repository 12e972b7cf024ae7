/*
 * Sets the wallpaper scope to App in stored preferences and leaves the selected wallpaper
 * unchanged.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorWallpaperScope

class NorvaTorAppearanceWallpaperScopeApp(
    private val store: NorvaTorAppearanceStore,
) : () -> Unit {
    override fun invoke() {
        store.update { it.copy(wallpaperScope = NorvaTorWallpaperScope.App) }
    }
}
