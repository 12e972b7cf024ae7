/*
 * Handles edits to the hex text field. It stores the typed text, cut to 32 characters. When that
 * text parses as a color, it pushes the color into the RGB text states and the hue, saturation and
 * brightness states through setColor.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda
import ru.norvator.app.core.NorvaTorRgbColor

internal class HexInputHandler(
    private val hexDelegate: MutableState<String>,
    private val redDelegate: MutableState<String>,
    private val greenDelegate: MutableState<String>,
    private val blueDelegate: MutableState<String>,
    private val hueDelegate: MutableFloatState,
    private val saturationDelegate: MutableFloatState,
    private val brightnessDelegate: MutableFloatState,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(value: String) {
        // The text is stored even when it does not parse, so the field keeps showing what was
        // typed. Characters past the 32nd are dropped.
        hexDelegate.value = value.take(32)
        // The other channels follow only once the typed text parses as a color.
        NorvaTorRgbColor.fromHex(hexDelegate.value)?.let {
            setColor(
                redDelegate = redDelegate,
                greenDelegate = greenDelegate,
                blueDelegate = blueDelegate,
                hexDelegate = hexDelegate,
                hueDelegate = hueDelegate,
                saturationDelegate = saturationDelegate,
                brightnessDelegate = brightnessDelegate,
                color = it,
                writeHex = true,
            )
        }
    }
}
