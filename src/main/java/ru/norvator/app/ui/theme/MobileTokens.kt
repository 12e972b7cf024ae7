/*
 * Exposes named mobile colors as composable getters that read the current MaterialTheme color
 * scheme on every access, so they follow theme changes and can only be read inside composition.
 */
package ru.norvator.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Цвета мобильного интерфейса берутся из активной цветовой схемы MaterialTheme.
val MobileBackground: Color @Composable get() = MaterialTheme.colorScheme.background
val mobileSurface: Color @Composable get() = MaterialTheme.colorScheme.surface
val MobileSurfaceRaised: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
/**
 * Shares surfaceVariant with MobileSurfaceRaised, so input fields and raised panels always resolve
 * to the same color.
 */
val MobileField: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
val mobileText: Color @Composable get() = MaterialTheme.colorScheme.onSurface
val mobileMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val MobileBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
