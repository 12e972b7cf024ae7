/*
 * Maps appearance preferences to a copy whose panel opacity is the fixed value, with the other
 * fields unchanged.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

class NorvaTorAppearanceOpacity(
    private val opacity: Float,
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(it: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        it.copy(panelOpacity = opacity)
}
