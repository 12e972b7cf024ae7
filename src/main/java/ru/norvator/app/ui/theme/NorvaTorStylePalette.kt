/*
 * Holds the thirteen named colors of one resolved theme, built by the style registry from catalog
 * values, built-in defaults and user overrides.
 */
package ru.norvator.app.ui.theme

import androidx.compose.ui.graphics.Color

data class NorvaTorStylePalette(
    val canvas: Color,
    val surface: Color,
    val panel: Color,
    val raised: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val accentSurface: Color,
    val onAccent: Color,
    val line: Color,
    val messageSurface: Color,
    val success: Color,
)
