/*
 * Transform that returns a copy of the preferences with blur replaced by the captured value, all
 * other fields left untouched.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

class BlurUpdate(
    private val blur: Float
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        prefs.copy(wallpaperBlur = blur)
}
