/*
 * Defines a fixed classic colour set and composable colour roles that read
 * LocalNorvaTorStyleTokens during composition. Each role returns its classic constant when
 * preserveClassicColors is set, and otherwise a palette entry. Surface roles go through
 * classicSurfaceRole, which can also fade them over a photo wallpaper. Because the getters are
 * @Composable, they can only be read inside composition.
 */
package ru.norvator.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.norvator.app.core.NorvaTorWallpaperScope

val classicNight = Color(0xFF151823)
val classicPanel = Color(0xFF1D2030)
val classicPanelElevated = Color(0xFF25283B)
val classicCard = Color(0xFF2B2D42)
val classicCardMuted = Color(0xFF35374D)
val classicAccent = Color(0xFF4641D9)
val classicAccentSoft = Color(0xFFC9B9FF)
val classicBrandLime = Color(0xFFD5FA73)
/**
 * Hue is 142 degrees, with saturation and lightness as 0 to 1 fractions. It is the only classic
 * colour not given as ARGB hex.
 */
val classicSuccess = Color.hsl(142f, 0.76f, 0.45f)
val classicDanger = Color(0xFFED4245)

val classicMutedText = Color(0xFFABB3C2)
val classicDivider = Color(0xFF343A46)

val classicLightBackground = Color(0xFFF4F6F8)
val classicLightCard = Color(0xFFFFFFFF)
val classicLightText = Color(0xFF182033)

val night: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicNight else it.palette.canvas }
val panel: Color
    @Composable
    get() = classicSurfaceRole(classicPanel) { it.palette.panel }
val PanelElevated: Color
    @Composable
    get() = classicSurfaceRole(classicPanelElevated) { it.palette.raised }
/**
 * PanelElevated, Card and cardMuted all resolve to palette.raised outside classic mode, so they
 * differ only in classic mode.
 */
val Card: Color
    @Composable
    get() = classicSurfaceRole(classicCard) { it.palette.raised }
val cardMuted: Color
    @Composable
    get() = classicSurfaceRole(classicCardMuted) { it.palette.raised }
val accent: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicAccent else it.palette.accent }
/**
 * AccentSoft and BrandLime both collapse onto palette.accent outside classic mode, just like
 * accent.
 */
val AccentSoft: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicAccentSoft else it.palette.accent }
val BrandLime: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicBrandLime else it.palette.accent }
val Success: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicSuccess else it.palette.success }
/**
 * A plain value rather than a composable getter, so it stays the same in every theme and can be
 * read outside composition.
 */
val danger = classicDanger
val lightCard: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicLightCard else it.palette.ink }

val mutedText: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicMutedText else it.palette.muted }

val Divider: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicDivider else it.palette.line }

val LightBackground: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicLightBackground else it.palette.canvas }

val LightText: Color
    @Composable
    get() = LocalNorvaTorStyleTokens.current.let { if (it.preserveClassicColors) classicLightText else it.palette.ink }

// Picks the classic or palette colour and, over an app-wide photo wallpaper, scales its alpha by the panel opacity.
@Composable
private fun classicSurfaceRole(classicColor: Color, selector: (NorvaTorStyleTokens) -> Color): Color {
    val tokens = LocalNorvaTorStyleTokens.current
    var source = if (tokens.preserveClassicColors) classicColor else selector(tokens)
    // Fading applies only when both the photo flag and the App wallpaper scope hold. It applies to
    // classic colours too. Otherwise the colour is returned unchanged.
    if (tokens.photo && tokens.preferences.wallpaperScope == NorvaTorWallpaperScope.App) {
        // Only alpha changes and RGB is kept. For example, an opaque colour with panelOpacity 0.6
        // ends at alpha 0.6, and a colour already at 0.5 ends at 0.3.
        source = source.copy(alpha = source.alpha * tokens.preferences.panelOpacity)
    }
    return source
}
