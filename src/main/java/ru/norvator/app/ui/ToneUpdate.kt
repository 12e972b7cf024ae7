/*
 * Preferences transform that swaps in one fixed tone; copy keeps every other field of the incoming
 * preferences unchanged, so only tone differs.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorAppearanceTone

class ToneUpdate(
    private val tone: NorvaTorAppearanceTone
) : (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences {
    override fun invoke(prefs: NorvaTorAppearancePreferences): NorvaTorAppearancePreferences =
        prefs.copy(tone = tone)
}
