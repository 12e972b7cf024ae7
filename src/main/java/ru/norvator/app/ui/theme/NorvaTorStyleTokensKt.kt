/*
 * Compose helpers read the style tokens from a composition local and turn them into shapes,
 * colors, insets and modifiers for panels, controls, avatars, messages, media and sheets. When the
 * tokens report classic mode, most helpers return the caller's fallback. Otherwise they take radii
 * and palette colors from the tokens. Panel and control radii pass through one animation helper,
 * so a change of token radius eases between values. Photo mode adds translucency driven by panel
 * opacity, and retro mode adds bevelled edges; every helper must run inside composition.
 */
package ru.norvator.app.ui.theme

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorStylePreset
import ru.norvator.app.core.NorvaTorWallpaperScope

/**
 * Because this is a static local, providing a new tokens value recomposes the whole provided
 * subtree. Readers outside any provider get a default-constructed instance.
 */
val LocalNorvaTorStyleTokens: ProvidableCompositionLocal<NorvaTorStyleTokens> = staticCompositionLocalOf { NorvaTorStyleTokens() }

/**
 * The palette is built from positional arguments, so their order must match the parameter order of
 * NorvaTorStylePalette.
 */
fun classicPalette(dark: Boolean): NorvaTorStylePalette = if (dark) {
    NorvaTorStylePalette(
        Color(0xFF151823), Color(0xFF1D2030), Color(0xFF1D2030),
        Color(0xFF2B2D42), Color.White, Color(0xFFABB3C2),
        Color(0xFFABB3C2), Color(0xFF4641D9), Color(0x244641D9),
        Color.White, Color(0xFF343A46), Color.Transparent,
        Color.hsl(142f, 0.76f, 0.45f)
    )
} else {
    NorvaTorStylePalette(
        Color(0xFFF4F6F8), Color.White, Color.White,
        Color(0xFFF4F6F8), Color(0xFF182033), Color(0xFF596577),
        Color(0xFF596577), Color(0xFF4641D9), Color(0xFFE6E3FF),
        Color.White, Color(0xFFB2BDCA), Color.Transparent,
        Color(0xFF286C43)
    )
}

@Composable fun norvaTorPanelShape(fallback: Dp = 24.dp): Shape {
    val tokens = LocalNorvaTorStyleTokens.current
    // In Grove the start-top and end-bottom corners stay at 12dp. With panelRadius 20, the corners
    // run 12, 20, 12, 20 clockwise from top-start.
    val radius = animatedRadius(if (tokens.classic) fallback else tokens.panelRadius.dp)
    return if (tokens.preferences.style == NorvaTorStylePreset.Grove) RoundedCornerShape(12.dp, radius, 12.dp, radius) else RoundedCornerShape(radius)
}

/**
 * In classic mode the caller's shape is returned untouched; otherwise the token-driven panel shape
 * is used.
 */
@Composable fun norvaTorPanelShape(classicShape: Shape): Shape {
    val tokens = LocalNorvaTorStyleTokens.current
    return if (tokens.classic) classicShape else norvaTorPanelShape()
}

@Composable fun norvaTorControlShape(fallback: Dp = 12.dp): Shape {
    val tokens = LocalNorvaTorStyleTokens.current
    return RoundedCornerShape(animatedRadius(if (tokens.classic) fallback else tokens.controlRadius.dp))
}

@Composable
private fun animatedRadius(target: Dp): Dp {
    val tokens = LocalNorvaTorStyleTokens.current
    // Reduced motion gives a zero-length tween, so the radius jumps at once. Otherwise the
    // duration is clamped, so 800 becomes 500 and -50 becomes 0.
    val duration = if (tokens.preferences.reducedMotion) 0 else tokens.durationMs.coerceIn(0, 500)
    // The state is kept per call site, so the first composition returns the target directly and
    // only later changes animate.
    return animateDpAsState(target, tween(duration), label = "appearance-corner").value
}

@Composable fun norvaTorLegacyPanelColor(color: Color): Color {
    val tokens = LocalNorvaTorStyleTokens.current
    val base = if (tokens.preserveClassicColors) color else tokens.palette.panel
    // Translucency applies only to photo wallpapers scoped to the whole app, and it scales the
    // existing alpha. For example, alpha 1 with opacity 0.6 gives 0.6.
    return if (tokens.photo && tokens.preferences.wallpaperScope == NorvaTorWallpaperScope.App) base.copy(alpha = base.alpha * tokens.preferences.panelOpacity) else base
}
/**
 * This helper and the two after it share the panel-color rule but never apply opacity.
 */
@Composable fun norvaTorLegacyAccentColor(color: Color): Color { val tokens = LocalNorvaTorStyleTokens.current; return if (tokens.preserveClassicColors) color else tokens.palette.accent }
@Composable fun norvaTorLegacyMutedColor(color: Color): Color { val tokens = LocalNorvaTorStyleTokens.current; return if (tokens.preserveClassicColors) color else tokens.palette.muted }
@Composable fun norvaTorLegacyOnAccentColor(color: Color): Color { val tokens = LocalNorvaTorStyleTokens.current; return if (tokens.preserveClassicColors) color else tokens.palette.onAccent }

@Composable fun norvaTorAvatarShape(fallback: Shape = CircleShape): Shape {
    val tokens = LocalNorvaTorStyleTokens.current
    // A negative avatarRadius selects a circle instead of a rounded rectangle.
    return if (tokens.classic) fallback else if (tokens.avatarRadius < 0f) CircleShape else RoundedCornerShape(tokens.avatarRadius.dp)
}

@Composable
fun Modifier.norvaTorMessageSurface(): Modifier {
    val tokens = LocalNorvaTorStyleTokens.current
    // Classic mode with a photo wallpaper still gets the translucent background below.
    if (tokens.classic && !tokens.photo) return this
    val radius = tokens.messageRadius.dp
    val shape = when (tokens.preferences.style) {
        // Only the bottom-start corner differs: 7dp here and 6dp for Ember and Nocturne.
        NorvaTorStylePreset.Grove -> RoundedCornerShape(radius, radius, radius, 7.dp)
        NorvaTorStylePreset.Ember, NorvaTorStylePreset.Nocturne -> RoundedCornerShape(radius, radius, radius, 6.dp)
        else -> RoundedCornerShape(radius)
    }
    // Alpha runs from 0.55 at opacity 0 to 0.98 at opacity 1, so 0.5 gives 0.765.
    val background = if (tokens.photo) tokens.palette.surface.copy(alpha = 0.55f + tokens.preferences.panelOpacity * 0.43f) else tokens.palette.messageSurface
    // Clipping comes first, so both the background and the content are cut to the shape.
    val withBackground = clip(shape).background(background)
    return if (tokens.photo || tokens.retro) withBackground.border(1.dp, tokens.palette.line.copy(alpha = 0.75f), shape) else withBackground
}

@Composable
fun Modifier.norvaTorPhotoReadingSurface(): Modifier {
    val tokens = LocalNorvaTorStyleTokens.current
    if (!tokens.photo) return this
    // Unlike the message surface, this helper does not clip content and also applies in classic
    // mode.
    val shape = RoundedCornerShape(tokens.messageRadius.dp)
    val background = tokens.palette.surface.copy(alpha = 0.55f + tokens.preferences.panelOpacity * 0.43f)
    return background(background, shape).border(1.dp, tokens.palette.line.copy(alpha = 0.75f), shape)
}
/**
 * mediaCorners is read as top-start, top-end, bottom-end and bottom-start, so it needs at least
 * four entries.
 */
@Composable fun norvaTorMediaShape(fallback: Dp = 18.dp): Shape { val tokens = LocalNorvaTorStyleTokens.current; return if (tokens.classic) RoundedCornerShape(fallback) else RoundedCornerShape(tokens.mediaCorners[0].dp, tokens.mediaCorners[1].dp, tokens.mediaCorners[2].dp, tokens.mediaCorners[3].dp) }
/**
 * Only the top corners are rounded; the bottom corners default to zero.
 */
@Composable fun norvaTorSheetShape(fallback: Dp = 28.dp): Shape { val tokens = LocalNorvaTorStyleTokens.current; val value = if (tokens.classic) fallback else tokens.panelRadius.dp; return RoundedCornerShape(value, value) }

/**
 * The result depends on the preset alone, not on the classic flag.
 */
@Composable fun norvaTorPanelInset(fallback: Dp): Dp =
    when (LocalNorvaTorStyleTokens.current.preferences.style) { NorvaTorStylePreset.Grove -> 18.dp; NorvaTorStylePreset.Classic -> fallback; NorvaTorStylePreset.Copper, NorvaTorStylePreset.Retro98 -> 12.dp; NorvaTorStylePreset.Racing -> 14.dp; else -> 16.dp }

@Composable
fun Modifier.norvaTorPanelChrome(): Modifier {
    val tokens = LocalNorvaTorStyleTokens.current
    if (tokens.classic) return this
    // Non-retro presets get a one-pixel-line border that follows the animated panel shape.
    if (!tokens.retro) return border(1.dp, tokens.palette.line, norvaTorPanelShape())
    val light = if (tokens.dark) Color(0xFFB1B1B1) else Color.White
    val dark = if (tokens.dark) Color(0xFF171717) else Color(0xFF707070)
    // Bevelled edges: light on top/left, dark on bottom/right.
    val drawEdges = remember<ContentDrawScope.() -> Unit>(light, dark) {
        { drawContent(); val stroke = 1.dp.toPx(); drawLine(light, Offset.Zero, Offset(size.width, 0f), stroke); drawLine(light, Offset.Zero, Offset(0f, size.height), stroke); drawLine(dark, Offset(0f, size.height - stroke), Offset(size.width, size.height - stroke), stroke); drawLine(dark, Offset(size.width - stroke, 0f), Offset(size.width - stroke, size.height), stroke) }
    }
    // The edges are drawn after the content, so they sit on top. The bottom and right lines are
    // inset by one stroke to stay inside the bounds.
    return drawWithContent(drawEdges)
}

/**
 * Name color from the style tokens, or [fallback] when none is set.
 */
@Composable
fun norvaTorNameColor(fallback: Color): Color =
    LocalNorvaTorStyleTokens.current.nameColor ?: fallback
