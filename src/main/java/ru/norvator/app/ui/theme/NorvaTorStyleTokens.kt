/*
 * Bundles appearance preferences, dark mode, a palette and sizing and timing values into one
 * immutable value whose boolean flags are recomputed from those fields on each read.
 */
package ru.norvator.app.ui.theme

import androidx.compose.ui.graphics.Color
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorStylePreset
import ru.norvator.app.core.NorvaTorWallpaper

data class NorvaTorStyleTokens(
    val preferences: NorvaTorAppearancePreferences = NorvaTorAppearancePreferences(),
    val dark: Boolean = true,
    val palette: NorvaTorStylePalette = classicPalette(true),
    val panelRadius: Float = 24f,
    val controlRadius: Float = 12f,
    val avatarRadius: Float = -1f,
    val messageRadius: Float = 16f,
    val conversationMinHeight: Float = 0f,
    val messageSize: Float = 14f,
    val durationMs: Int = 200,
    val mediaCorners: List<Float> = listOf(18f, 18f, 18f, 18f),
    val messageGap: Float = 14f,
    val nameColor: Color? = null,
    val photoOverride: Boolean = false
) {
    val classic: Boolean get() = preferences.style == NorvaTorStylePreset.Classic
    /**
     * True only for the Classic preset in dark mode with Original material and no accent, surface
     * or text color set; light mode or any custom color clears it.
     */
    val preserveClassicColors: Boolean
        get() = classic && dark && preferences.material == NorvaTorAppearanceMaterial.Original
            && preferences.accentColor == null && preferences.surfaceColor == null && preferences.textColor == null
    /**
     * photoOverride forces this true even when the wallpaper is None.
     */
    val photo: Boolean get() = photoOverride || preferences.wallpaper != NorvaTorWallpaper.None
    val retro: Boolean get() = preferences.style == NorvaTorStylePreset.Retro98
}
