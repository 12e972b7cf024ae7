/*
 * A reusable preferences transform that returns a copy with the wallpaper scope set to Chat and
 * every other field unchanged. ResetWallpaperScopeAction passes it to the store.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorWallpaperScope

object WallpaperScopeReset : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(preferences: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        preferences.copy(
            wallpaperScope = NorvaTorWallpaperScope.Chat,
        )
}
