/*
 * Transform that returns a copy of the preferences with reduced set to the captured flag, whether
 * true or false, other fields unchanged.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences

class ReducedMotionUpdate(
    private val reduced: Boolean
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        prefs.copy(reducedMotion = reduced)
}
