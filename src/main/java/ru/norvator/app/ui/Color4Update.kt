/*
 * Transform copying preferences with color4 set to the captured string; a null is written through
 * as null, not skipped.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

class Color4Update(private val color: String?) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences = prefs.copy(nameColor = color)
}
