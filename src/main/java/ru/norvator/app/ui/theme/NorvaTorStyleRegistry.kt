/*
 * Builds the color palette for the current appearance settings and light or dark mode. resolve
 * normalizes the preferences and looks up the chosen material's colors in a bundled JSON asset,
 * filling any missing key from classicPalette. It then applies the user's custom accent, surface
 * and text colors, deriving related shades from each. The catalog is read once per registry
 * instance and shared by every later resolve call.
 */
package ru.norvator.app.ui.theme

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.norvaTorNormalizeHex

internal class NorvaTorStyleRegistry(context: Context) {
    /**
     * Null when the asset is missing or not valid JSON; then every material falls back to
     * classicPalette.
     */
    private val catalog: JSONObject? = runCatching {
        context.assets.open("norvator-style-tokens.json").bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()

    fun resolve(value: NorvaTorAppearancePreferences, dark: Boolean): NorvaTorStyleTokens {
        val normalized = value.normalized()
        val modeKey = if (dark) "dark" else "light"
        // The Original material skips the catalog. Otherwise colorways → material id → colors →
        // mode is followed, and any missing level yields null.
        val catalogColors = if (normalized.material == NorvaTorAppearanceMaterial.Original) null else catalog
            ?.optJSONObject("colorways")
            ?.optJSONObject(normalized.material.id)
            ?.optJSONObject("colors")
            ?.optJSONObject(modeKey)
        val defaultPalette = classicPalette(dark)
        // paletteFrom falls back key by key, so a partial catalog entry still yields a full
        // palette.
        val basePalette = catalogColors?.let { paletteFrom(it, defaultPalette) } ?: defaultPalette
        val customAccent = colorOverride(normalized.accentColor)
        val customSurface = colorOverride(normalized.surfaceColor)
        val customText = colorOverride(normalized.textColor)
        // Overrides win over catalog values. The surface override also derives raised (8% toward
        // white in dark mode, black in light) and canvas (15% the other way). The text override
        // derives muted and faint as lower-alpha copies. line, messageSurface and success are
        // never overridden.
        val palette = basePalette.copy(
            accent = customAccent ?: basePalette.accent,
            accentSurface = customAccent?.copy(alpha = if (dark) 0.18f else 0.12f) ?: basePalette.accentSurface,
            onAccent = customAccent?.let { if (it.luminance() > 0.42f) Color(0xFF121620) else Color.White } ?: basePalette.onAccent,
            panel = customSurface ?: basePalette.panel,
            surface = customSurface ?: basePalette.surface,
            raised = customSurface?.let { lerp(it, if (dark) Color.White else Color.Black, 0.08f) } ?: basePalette.raised,
            canvas = customSurface?.let { lerp(it, if (dark) Color.Black else Color.White, 0.15f) } ?: basePalette.canvas,
            ink = customText ?: basePalette.ink,
            muted = customText?.copy(alpha = 0.78f) ?: basePalette.muted,
            faint = customText?.copy(alpha = 0.65f) ?: basePalette.faint,
        )
        // nameColor stays null when no valid name color is set; it gets no palette fallback.
        return NorvaTorStyleTokens(
            preferences = normalized,
            dark = dark,
            palette = palette,
            nameColor = colorOverride(normalized.nameColor),
        )
    }

    /**
     * Catalog key names differ from field names for the text colors and divider, which maps to
     * line.
     */
    private fun paletteFrom(colors: JSONObject, fallback: NorvaTorStylePalette): NorvaTorStylePalette = NorvaTorStylePalette(
        canvas = color(colors, "canvas", fallback.canvas),
        surface = color(colors, "surface", fallback.surface),
        panel = color(colors, "panel", fallback.panel),
        raised = color(colors, "raised", fallback.raised),
        ink = color(colors, "textPrimary", fallback.ink),
        muted = color(colors, "textSecondary", fallback.muted),
        faint = color(colors, "textTertiary", fallback.faint),
        accent = color(colors, "accent", fallback.accent),
        accentSurface = color(colors, "accentSurface", fallback.accentSurface),
        onAccent = color(colors, "onAccent", fallback.onAccent),
        line = color(colors, "divider", fallback.line),
        messageSurface = color(colors, "messageSurface", fallback.messageSurface),
        success = color(colors, "success", fallback.success),
    )

    private fun color(colors: JSONObject, key: String, fallback: Color): Color {
        val raw = colors.optString(key)
        // The literal "transparent" is accepted besides hex codes.
        if (raw == "transparent") return Color.Transparent
        return runCatching {
            val hex = raw.removePrefix("#")
            // A missing key gives "", which fails here and returns the fallback, as does any
            // non-hex text.
            require(hex.length == 6 || hex.length == 8)
            val rgb = hex.take(6).toLong(16)
            // Eight digits are read as RRGGBBAA: "3366CC80" gives rgb 0x3366CC and alpha 0x80,
            // packed into 0x803366CC.
            val alpha = if (hex.length == 8) hex.takeLast(2).toLong(16) else 0xFFL
            Color((alpha shl 24) or rgb)
        }.getOrDefault(fallback)
    }

    /**
     * The OR with 0xFF000000 makes every override opaque; null when norvaTorNormalizeHex returns
     * null.
     */
    private fun colorOverride(value: String?): Color? = norvaTorNormalizeHex(value)?.let { hex ->
        Color(hex.removePrefix("#").toLong(16) or 0xFF000000L)
    }

    // Percentage values are reported as -1 so callers can tell them apart from pixel radii.
    private fun px(entry: JSONObject?, key: String, fallback: Float): Float {
        val raw = entry?.optString(key).orEmpty()
        if (raw.endsWith("%")) return -1f
        return raw.removeSuffix("px").toFloatOrNull()?.coerceIn(0f, 64f) ?: fallback
    }

    private fun mediaCorners(value: String?): List<Float> {
        val parts = value.orEmpty().split(" ").mapNotNull { it.removeSuffix("px").toFloatOrNull() }
        return when (parts.size) {
            1 -> List(4) { parts[0] }
            4 -> parts
            else -> List(4) { 18f }
        }
    }
}
