/*
 * Holds a user's appearance settings as an immutable value whose defaults form the starting state.
 * normalized() returns a cleaned copy: colors pass through norvaTorNormalizeHex, floats are
 * clamped to range with non-finite values replaced by their defaults, and style is forced to
 * Classic. Navigation, tone, material, font, scope and reducedMotion pass through unchanged.
 */
package ru.norvator.app.core

data class NorvaTorAppearancePreferences(
    val style: NorvaTorStylePreset = NorvaTorStylePreset.Classic,
    val navigation: NorvaTorNavigationLayout = NorvaTorNavigationLayout.Current,
    val tone: NorvaTorAppearanceTone = NorvaTorAppearanceTone.Dark,
    val material: NorvaTorAppearanceMaterial = NorvaTorAppearanceMaterial.Original,
    val wallpaper: NorvaTorWallpaper = NorvaTorWallpaper.None,
    val customWallpaperPath: String? = null,
    val wallpaperDim: Float = 0.28f,
    val wallpaperBlur: Float = 4f,
    val reducedMotion: Boolean = false,
    val accentColor: String? = null,
    val surfaceColor: String? = null,
    val textColor: String? = null,
    val nameColor: String? = null,
    val font: NorvaTorAppearanceFont = NorvaTorAppearanceFont.Default,
    val wallpaperScope: NorvaTorWallpaperScope = NorvaTorWallpaperScope.Chat,
    val wallpaperScale: Float = 1f, // 0.5 - 2.0
    val panelOpacity: Float = 1f    // 0.0 - 1.0
) {
    // The style is always reset to Classic, whatever preset is passed.
    fun withPreset(preset: NorvaTorStylePreset): NorvaTorAppearancePreferences = copy(
        style = NorvaTorStylePreset.Classic
    )

    fun normalized(): NorvaTorAppearancePreferences {
        // A blank path or one longer than 4096 characters becomes null, which also disables a
        // Custom wallpaper further down.
        val path = customWallpaperPath?.trim()?.takeIf { it.isNotEmpty() && it.length <= 4096 }
        // Each color becomes #RRGGBB in upper case or null; for example " ab12cd" gives "#AB12CD"
        // and "red" gives null.
        val accent = norvaTorNormalizeHex(accentColor)
        val surface = norvaTorNormalizeHex(surfaceColor)
        val text = norvaTorNormalizeHex(textColor)
        val name = norvaTorNormalizeHex(nameColor)
        // NaN or infinite values fall back to the default instead of being clamped; scale 3.0
        // becomes 2.0, NaN becomes 1.0.
        val scale = if (wallpaperScale.isFinite()) wallpaperScale.coerceIn(0.5f, 2.0f) else 1.0f
        val opacity = if (panelOpacity.isFinite()) panelOpacity.coerceIn(0f, 1f) else 1f
        val safeWallpaper = when {
            // Checks the cleaned path, so a Custom wallpaper whose path was only whitespace ends
            // up as None.
            wallpaper == NorvaTorWallpaper.Custom && path == null -> NorvaTorWallpaper.None
            else -> wallpaper
        }
        // Dim is capped at 0.85 and blur at 20, with non-finite values reset to 0.28 and 4.
        return copy(
            style = NorvaTorStylePreset.Classic,
            wallpaper = safeWallpaper,
            customWallpaperPath = path,
            wallpaperDim = if (wallpaperDim.isFinite()) wallpaperDim.coerceIn(0f, 0.85f) else 0.28f,
            wallpaperBlur = if (wallpaperBlur.isFinite()) wallpaperBlur.coerceIn(0f, 20f) else 4f,
            accentColor = accent,
            surfaceColor = surface,
            textColor = text,
            nameColor = name,
            wallpaperScale = scale,
            panelOpacity = opacity
        )
    }
}
