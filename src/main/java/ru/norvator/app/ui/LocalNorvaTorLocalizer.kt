/*
 * Composition local supplying the localizer; Russian is used when nothing provides one.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalNorvaTorLocalizer = staticCompositionLocalOf { NorvaTorLocalizer(AppLanguage.Russian) }
