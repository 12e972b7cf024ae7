/*
 * Singleton transform that builds preferences from constructor defaults, reading nothing from the
 * old value except customWallpaperPath.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

// Restores all defaults but keeps the user's custom wallpaper.
object ResetAppearance : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    /**
     * Any custom tone, colors, font or sliders in old are dropped, since only the wallpaper path
     * is carried over.
     */
    override fun invoke(old: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences {
        return NorvaTorAppearancePreferences(
            customWallpaperPath = old.customWallpaperPath,
        )
    }
}
