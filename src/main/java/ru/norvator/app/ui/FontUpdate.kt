/*
 * Preferences transform that swaps in one fixed font; copy keeps every other field of the incoming
 * preferences unchanged, so only font differs.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearanceFont
import ru.norvator.app.core.NorvaTorAppearancePreferences

class FontUpdate(
    private val font: NorvaTorAppearanceFont
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        prefs.copy(font = font)
}
