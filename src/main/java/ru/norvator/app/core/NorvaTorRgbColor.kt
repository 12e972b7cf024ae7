/*
 * Converts colors between RGB channels, hex strings and HSV. Construction checks every channel so
 * that each instance stays within 0..255. The hex and channel parsers return null on bad input,
 * while fromHsv clamps its inputs instead.
 */
package ru.norvator.app.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** RGB color with each channel in 0..255. */
data class NorvaTorRgbColor(val red: Int, val green: Int, val blue: Int) {
    init {
        require(red in 0..255 && green in 0..255 && blue in 0..255)
    }

    /**
     * Packs the channels into one integer and pads it to six digits, so (0, 10, 255) becomes
     * #000AFF.
     */
    val hex: String
        get() = "#${((red shl 16) or (green shl 8) or blue).toString(16).padStart(6, '0').uppercase(Locale.ROOT)}"

    fun hsv(): NorvaTorHsvColor {
        val r = red / 255f
        val g = green / 255f
        val b = blue / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val delta = max - min
        // The hue depends on which channel is largest; for grays delta is zero, so the hue is set
        // to 0.
        var hue = when {
            delta == 0f -> 0f
            max == r -> 60f * (((g - b) / delta) % 6f)
            max == g -> 60f * (((b - r) / delta) + 2f)
            else -> 60f * (((r - g) / delta) + 4f)
        }
        // Float % keeps the sign, so a red-max color with blue above green goes negative; for
        // example, (255, 0, 255) gives -60, which is shifted to 300.
        if (hue < 0f) hue += 360f
        // Saturation is set to zero for black so that the division by max is never by zero.
        return NorvaTorHsvColor(hue, if (max == 0f) 0f else delta / max, max)
    }

    companion object {
        fun fromHex(value: String?): NorvaTorRgbColor? {
            val hex = norvaTorNormalizeHex(value) ?: return null
            val numeric = hex.drop(1).toInt(16)
            // Shifting and masking the parsed number pulls out the red, green and blue bytes in
            // turn.
            return NorvaTorRgbColor((numeric shr 16) and 0xFF, (numeric shr 8) and 0xFF, numeric and 0xFF)
        }

        fun fromChannels(red: String, green: String, blue: String): NorvaTorRgbColor? {
            // Accepts only one to three ASCII digits, so signs, spaces and values such as 256 make
            // the whole result null.
            fun channel(value: String): Int? =
                value.takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toIntOrNull()?.takeIf { it in 0..255 }
            return NorvaTorRgbColor(channel(red) ?: return null, channel(green) ?: return null, channel(blue) ?: return null)
        }

        fun fromHsv(hue: Float, saturation: Float, value: Float): NorvaTorRgbColor {
            require(hue.isFinite() && saturation.isFinite() && value.isFinite())
            // Hue 360 wraps to 0 so that the sector index stays within 0..5; for example, hue 150
            // becomes 2.5, which is sector 2.
            val normalizedHue = hue.coerceIn(0f, 360f).let { if (it == 360f) 0f else it } / 60f
            val s = saturation.coerceIn(0f, 1f)
            val v = value.coerceIn(0f, 1f)
            val chroma = v * s
            // For hue 150, 2.5 % 2 is 0.5, so x is half the chroma.
            val x = chroma * (1f - abs(normalizedHue % 2f - 1f))
            val (r, g, b) = when (normalizedHue.toInt()) {
                0 -> Triple(chroma, x, 0f)
                1 -> Triple(x, chroma, 0f)
                2 -> Triple(0f, chroma, x)
                3 -> Triple(0f, x, chroma)
                4 -> Triple(x, 0f, chroma)
                else -> Triple(chroma, 0f, x)
            }
            // Adds the same offset to every channel, which raises the smallest one from zero to v
            // minus chroma.
            val match = v - chroma
            return NorvaTorRgbColor(
                ((r + match) * 255).roundToInt().coerceIn(0, 255),
                ((g + match) * 255).roundToInt().coerceIn(0, 255),
                ((b + match) * 255).roundToInt().coerceIn(0, 255)
            )
        }
    }
}
