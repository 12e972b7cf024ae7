/*
 * Names each appearance setting, from navigation and colour to wallpaper effects and panel
 * opacity.
 */
package ru.norvator.app.core

enum class NorvaTorCloudAppearanceField {
    Navigation,
    Tone,
    Material,
    Accent,
    Surface,
    Name,
    Font,
    WallpaperEnabled,
    WallpaperScope,
    WallpaperDim,
    WallpaperBlur,
    WallpaperScale,
    PanelOpacity
}
