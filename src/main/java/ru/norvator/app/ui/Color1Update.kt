/*
 * Transform copying preferences with color1 set to the captured string; a null is written through
 * as null, not skipped.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

class Color1Update(private val color: String?) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences = prefs.copy(accentColor = color)
}
