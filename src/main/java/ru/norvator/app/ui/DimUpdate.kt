/*
 * Transform that returns a copy of the preferences with dim replaced by the captured value, all
 * other fields left untouched.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

class DimUpdate(
    private val dim: Float
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        prefs.copy(wallpaperDim = dim)
}
