/*
 * Builds the app's Material 3 theme from the user's appearance preferences and styles the hosting
 * window's system bars to match. It first settles the tone into a single dark/light flag and asks
 * a style registry to resolve style tokens. Those tokens then choose the colour scheme, typography
 * and shapes. Either one of two fixed schemes below is used, or a scheme is built from the token
 * palette. The same tokens are published through LocalNorvaTorStyleTokens, so descendants read
 * exactly the style that fed MaterialTheme.
 */
package ru.norvator.app.ui.theme

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import ru.norvator.app.core.NorvaTorAppearanceFont
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorAppearanceTone
import ru.norvator.app.core.NorvaTorWallpaperScope

/**
 * Fixed dark scheme, used only by the classic-colour branch below. The container roles are
 * translucent copies of brand colours (14% and 45% alpha) rather than separate constants.
 */
private val DarkScheme = darkColorScheme(
    primary = classicBrandLime,
    onPrimary = classicNight,
    primaryContainer = classicAccent.copy(alpha = 0.14f),
    onPrimaryContainer = classicLightCard,
    secondary = classicAccentSoft,
    onSecondary = classicLightCard,
    tertiary = classicSuccess,
    onTertiary = classicNight,
    background = classicNight,
    onBackground = classicLightCard,
    surface = classicPanel,
    onSurface = classicLightCard,
    surfaceVariant = classicCard,
    onSurfaceVariant = classicMutedText,
    error = classicDanger,
    onError = classicLightCard,
    outline = classicDivider,
    outlineVariant = classicDivider.copy(alpha = 0.45f),
)

/**
 * Light counterpart of DarkScheme, chosen by the same branch when the resolved tone is light.
 */
private val LightScheme = lightColorScheme(
    primary = classicAccent,
    onPrimary = classicLightCard,
    primaryContainer = Color(0xFFE6E3FF),
    onPrimaryContainer = classicLightText,
    secondary = classicAccentSoft,
    onSecondary = classicLightCard,
    tertiary = classicSuccess,
    onTertiary = classicNight,
    background = classicLightBackground,
    onBackground = classicLightText,
    surface = classicLightCard,
    onSurface = classicLightText,
    surfaceVariant = classicLightBackground,
    onSurfaceVariant = Color(0xFF596577),
    error = classicDanger,
    onError = classicLightCard,
    outline = Color(0xFFB2BDCA),
    outlineVariant = Color(0xFFDDE3EB),
)

/**
 * darkTheme matters only when appearance is null, where it picks a Dark or Light tone. Any
 * explicit appearance overrides it, including one set to System.
 */
@Composable
fun DiscoruTheme(
    darkTheme: Boolean = true,
    appearance: NorvaTorAppearancePreferences? = null,
    content: @Composable () -> Unit,
) {
    // Every later decision reads this normalized copy, never the raw argument. This holds for both
    // supplied and defaulted preferences.
    val normalizedAppearance = (appearance ?: NorvaTorAppearancePreferences(
        tone = if (darkTheme) NorvaTorAppearanceTone.Dark else NorvaTorAppearanceTone.Light,
    )).normalized()
    val activeDarkTheme = when (normalizedAppearance.tone) {
        NorvaTorAppearanceTone.Dark -> true
        NorvaTorAppearanceTone.Light -> false
        // The System tone follows the device setting, so the flag can change between
        // recompositions without the preferences changing.
        NorvaTorAppearanceTone.System -> isSystemInDarkTheme()
    }
    val applicationContext = LocalContext.current.applicationContext
    // Keyed on the application context, so the registry is built once and survives recompositions
    // while that context stays the same.
    val styleRegistry = remember(applicationContext) { NorvaTorStyleRegistry(applicationContext) }
    // Tokens are re-resolved only when the registry, the normalized preferences (compared with
    // their equals) or the resolved dark flag change.
    val styleTokens = remember(styleRegistry, normalizedAppearance, activeDarkTheme) {
        styleRegistry.resolve(normalizedAppearance, activeDarkTheme)
    }
    val view = LocalView.current
    // Edit mode has no real hosting window, so bar styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars track the latest tokens
        // rather than the first ones.
        SideEffect {
            // Unwrap the view context until the hosting activity is reached.
            var context = view.context
            // The loop stops at the first Activity or at a context that is not a wrapper. If no
            // Activity is found, the safe cast below yields null and the window is left untouched.
            while (context is ContextWrapper && context !is Activity) {
                context = context.baseContext
            }
            val window = (context as? Activity)?.window ?: return@SideEffect
            // Retro style paints the bars with the palette's accent and panel colours. Otherwise
            // the bars are transparent, so content can draw behind them.
            window.statusBarColor = if (styleTokens.retro) styleTokens.palette.accent.toArgb() else Color.Transparent.toArgb()
            window.navigationBarColor = if (styleTokens.retro) styleTokens.palette.panel.toArgb() else Color.Transparent.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // Luminance below 0.5 means onAccent is dark, so dark icons are requested over the
            // accent bar. For example, black onAccent (luminance 0) gives true and white
            // (luminance 1) gives false.
            controller.isAppearanceLightStatusBars = if (styleTokens.retro) {
                styleTokens.palette.onAccent.luminance() < 0.5f
            } else {
                !activeDarkTheme
            }
            // Navigation-bar icons follow only the dark flag, even in retro style.
            controller.isAppearanceLightNavigationBars = !activeDarkTheme
        }
    }
    // The fixed schemes apply when the tokens demand classic colours, or when the style is
    // classic, the material is Original and no custom accent, surface or text colour is set.
    // Setting just one of those colours, for example accentColor, moves the theme to the
    // palette-built scheme.
    val colors = if (
        styleTokens.preserveClassicColors ||
            (styleTokens.classic &&
            normalizedAppearance.material == NorvaTorAppearanceMaterial.Original &&
            normalizedAppearance.accentColor == null &&
            normalizedAppearance.surfaceColor == null &&
            normalizedAppearance.textColor == null)
    ) {
        if (activeDarkTheme) DarkScheme else LightScheme
    } else {
        // The copy starts from Material's default scheme of the right brightness, so roles not
        // listed keep library defaults, such as onError. error stays classicDanger whatever the
        // palette holds.
        val palette = styleTokens.palette
        (if (activeDarkTheme) darkColorScheme() else lightColorScheme()).copy(
        primary = palette.accent,
        onPrimary = palette.onAccent,
        primaryContainer = palette.accentSurface,
        onPrimaryContainer = palette.ink,
        inversePrimary = palette.accent,
        secondary = palette.accent,
        onSecondary = palette.onAccent,
        secondaryContainer = palette.accentSurface,
        onSecondaryContainer = palette.ink,
        tertiary = palette.success,
        onTertiary = palette.onAccent,
        tertiaryContainer = palette.raised,
        onTertiaryContainer = palette.ink,
        background = palette.canvas,
        onBackground = palette.ink,
        surface = palette.surface,
        onSurface = palette.ink,
        surfaceVariant = palette.raised,
        onSurfaceVariant = palette.muted,
        surfaceTint = palette.accent,
        inverseSurface = palette.ink,
        inverseOnSurface = palette.canvas,
        error = classicDanger,
        outline = palette.line,
        outlineVariant = palette.line,
        surfaceBright = palette.raised,
        surfaceDim = palette.panel,
        surfaceContainer = palette.surface,
        surfaceContainerHigh = palette.raised,
        surfaceContainerHighest = palette.raised,
        surfaceContainerLow = palette.panel,
        surfaceContainerLowest = palette.canvas,
    )
    }
    // For Default the family is read from bodyMedium only to keep this value defined. That branch
    // does not use it, because typography below returns discoruTypography unchanged.
    val fontFamily = when (normalizedAppearance.font) {
        NorvaTorAppearanceFont.Default -> discoruTypography.bodyMedium.fontFamily
        NorvaTorAppearanceFont.System -> FontFamily.Default
        NorvaTorAppearanceFont.Sans -> FontFamily.SansSerif
        NorvaTorAppearanceFont.Serif -> FontFamily.Serif
        NorvaTorAppearanceFont.Monospace -> FontFamily.Monospace
    }
    // For any other font, each of the fifteen text styles keeps its size and weight and swaps only
    // its family.
    val typography = if (normalizedAppearance.font == NorvaTorAppearanceFont.Default) discoruTypography
    else discoruTypography.copy(
        displayLarge = discoruTypography.displayLarge.copy(fontFamily = fontFamily),
        displayMedium = discoruTypography.displayMedium.copy(fontFamily = fontFamily),
        displaySmall = discoruTypography.displaySmall.copy(fontFamily = fontFamily),
        headlineLarge = discoruTypography.headlineLarge.copy(fontFamily = fontFamily),
        headlineMedium = discoruTypography.headlineMedium.copy(fontFamily = fontFamily),
        headlineSmall = discoruTypography.headlineSmall.copy(fontFamily = fontFamily),
        titleMedium = discoruTypography.titleMedium.copy(fontFamily = fontFamily),
        titleLarge = discoruTypography.titleLarge.copy(fontFamily = fontFamily),
        titleSmall = discoruTypography.titleSmall.copy(fontFamily = fontFamily),
        bodyLarge = discoruTypography.bodyLarge.copy(fontFamily = fontFamily),
        bodyMedium = discoruTypography.bodyMedium.copy(fontFamily = fontFamily),
        bodySmall = discoruTypography.bodySmall.copy(fontFamily = fontFamily),
        labelLarge = discoruTypography.labelLarge.copy(fontFamily = fontFamily),
        labelMedium = discoruTypography.labelMedium.copy(fontFamily = fontFamily),
        labelSmall = discoruTypography.labelSmall.copy(fontFamily = fontFamily),
    )
    // Classic style ignores the token radii and uses fixed corners of 6, 12, 16, 24 and 28 dp.
    val compositionShapes = if (styleTokens.classic) {
        Shapes(
            extraSmall = RoundedCornerShape(6.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(24.dp),
            extraLarge = RoundedCornerShape(28.dp),
        )
    } else {
        // extraSmall is half the control radius (controlRadius 12 gives 6.dp). large and
        // extraLarge share the panel radius.
        Shapes(
            extraSmall = RoundedCornerShape((styleTokens.controlRadius / 2).dp),
            small = RoundedCornerShape(styleTokens.controlRadius.dp),
            medium = RoundedCornerShape(styleTokens.messageRadius.dp),
            large = RoundedCornerShape(styleTokens.panelRadius.dp),
            extraLarge = RoundedCornerShape(styleTokens.panelRadius.dp),
        )
    }
    // With an app-wide photo wallpaper the background is fully transparent and panels use the chosen opacity.
    val alphaColors = if (styleTokens.photo && normalizedAppearance.wallpaperScope == NorvaTorWallpaperScope.App) {
        // The alpha is replaced, not multiplied. With panelOpacity 0.8, every listed surface role
        // is drawn at 0.8 alpha whatever alpha the palette gave it.
        colors.copy(
            background = colors.background.copy(alpha = 0f),
            surface = colors.surface.copy(alpha = normalizedAppearance.panelOpacity),
            surfaceVariant = colors.surfaceVariant.copy(alpha = normalizedAppearance.panelOpacity),
            surfaceContainer = colors.surfaceContainer.copy(alpha = normalizedAppearance.panelOpacity),
            surfaceContainerHigh = colors.surfaceContainerHigh.copy(alpha = normalizedAppearance.panelOpacity),
            surfaceContainerHighest = colors.surfaceContainerHighest.copy(alpha = normalizedAppearance.panelOpacity),
            surfaceContainerLow = colors.surfaceContainerLow.copy(alpha = normalizedAppearance.panelOpacity),
            surfaceContainerLowest = colors.surfaceContainerLowest.copy(alpha = normalizedAppearance.panelOpacity),
        )
    } else colors
    // The provided tokens are the unmodified ones. Photo transparency affects only the colour
    // scheme handed to MaterialTheme.
    CompositionLocalProvider(LocalNorvaTorStyleTokens provides styleTokens) {
        MaterialTheme(
            colorScheme = alphaColors,
            typography = typography,
            shapes = compositionShapes,
            content = content,
        )
    }
}
