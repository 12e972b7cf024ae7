/*
 * Transform that copies preferences with material replaced by the captured value, leaving other
 * fields as they were, in the same shape as the tone and font updates.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences

class MaterialUpdate(
    private val material: NorvaTorAppearanceMaterial
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        prefs.copy(material = material)
}
