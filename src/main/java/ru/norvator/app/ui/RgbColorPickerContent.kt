/*
 * Renders an RGB colour editor with four linked inputs: a saturation/brightness palette, a hue
 * strip, three decimal channel fields and a hex field. All of their values live in caller-owned
 * mutable states. Each input writes its own state and then recomputes the others. The palette and
 * the hue strip convert HSV to RGB and hex, the channel fields convert RGB to hex and HSV, and the
 * hex field converts hex to RGB and HSV. The preview swatch and Save use the separate `color`
 * parameter rather than these states, so the caller decides which colour is shown and saved.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorRgbColor
import ru.norvator.app.core.norvaTorNormalizeHex
import ru.norvator.app.ui.theme.norvaTorControlShape

/**
 * The function owns no colour state of its own, only the scroll state. The caller must rebuild
 * `color` and `canSave` from the states for the preview and the Save button to follow edits.
 * `canSave` only enables or disables Save and has no effect on the fields.
 */
@Composable
@Suppress("LongMethod")
internal fun RgbColorPickerContent(
    label: String,
    hexState: MutableState<String>,
    redState: MutableState<String>,
    greenState: MutableState<String>,
    blueState: MutableState<String>,
    hueState: MutableFloatState,
    saturationState: MutableFloatState,
    brightnessState: MutableFloatState,
    focusManager: FocusManager,
    color: NorvaTorRgbColor,
    onDismiss: () -> Unit,
    onSave: (NorvaTorRgbColor) -> Unit,
    canSave: Boolean,
) {
    // The title, the scrollable editor and the button row are stacked in order. Only the middle
    // column can shrink, so a short dialog scrolls the editor instead of hiding the buttons.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("$label · RGB", style = MaterialTheme.typography.titleLarge)
        // Scrollable editor area; the action buttons below stay pinned
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                appearanceText(
                    "Укажите значения RGB или выберите цвет в палитре.",
                    "Choose a color on the palette or enter RGB values.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A palette pick sets saturation and brightness and keeps the current hue. It then
            // overwrites all three channel fields and the hex field with the converted colour,
            // which discards any partial text typed there. Clearing focus drops the keyboard focus
            // from whichever text field had it.
            RgbSaturationValuePalette(
                hue = hueState.floatValue,
                saturation = saturationState.floatValue,
                brightness = brightnessState.floatValue,
                onSelect = { nextSaturation, nextBrightness ->
                    saturationState.floatValue = nextSaturation
                    brightnessState.floatValue = nextBrightness
                    val next = NorvaTorRgbColor.fromHsv(
                        hue = hueState.floatValue,
                        saturation = nextSaturation,
                        value = nextBrightness,
                    )
                    redState.value = next.red.toString()
                    greenState.value = next.green.toString()
                    blueState.value = next.blue.toString()
                    hexState.value = next.hex
                    focusManager.clearFocus()
                },
            )
            // A hue change holds saturation and brightness fixed and rewrites the channel and hex
            // fields in the same way as a palette pick.
            RgbHueStrip(
                hue = hueState.floatValue,
                onChange = { nextHue ->
                    hueState.floatValue = nextHue
                    val next = NorvaTorRgbColor.fromHsv(
                        hue = nextHue,
                        saturation = saturationState.floatValue,
                        value = brightnessState.floatValue,
                    )
                    redState.value = next.red.toString()
                    greenState.value = next.green.toString()
                    blueState.value = next.blue.toString()
                    hexState.value = next.hex
                    focusManager.clearFocus()
                },
            )
            // The swatch and the label next to it show the `color` parameter, not the hex state.
            // While the hex field holds invalid text, they keep showing the last colour the caller
            // passed in.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                val selectedColorName = appearanceText("Текущий цвет", "Selected color")
                // The content description joins the localized name with the hex value, for example
                // "Selected color: #FF0000". Descendants are not merged, so the swatch is
                // announced on its own.
                Box(Modifier.size(64.dp, 48.dp).clip(norvaTorControlShape(10.dp)).background(color.composeColor()).border(1.dp, MaterialTheme.colorScheme.outline, norvaTorControlShape(10.dp)).testTag("appearance-color-preview").semantics(mergeDescendants = false) { stateDescription = selectedColorName; contentDescription = "$selectedColorName: ${color.hex}" })
                Text(color.hex, style = MaterialTheme.typography.titleMedium, fontFamily = FontFamily.Monospace)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // These names are looked up by the same index as the field list below, so both
                // lists must keep the red, green, blue order.
                val componentNames = listOf(
                    appearanceText("Красный компонент", "Red"),
                    appearanceText("Зелёный компонент", "Green"),
                    appearanceText("Синий компонент", "Blue"),
                )
                // The list index, not the label, decides which state a field writes. The test tag
                // comes from the lowercased label, so "Красный (R)" becomes the tag
                // "appearance-color-красный (r)".
                listOf(
                    redState.value to "Красный (R)",
                    greenState.value to "Зелёный (G)",
                    blueState.value to "Синий (B)",
                ).forEachIndexed { index, (value, fieldLabel) ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = { nextValue ->
                            val channel = nextValue.filter { it.isDigit() }.take(3)
                            when (index) {
                                // The raw filtered text is stored even when it is out of range.
                                // For example, typing "2a56" stores "256", which the field then
                                // flags as an error.
                                0 -> redState.value = channel
                                1 -> greenState.value = channel
                                else -> blueState.value = channel
                            }
                            channel.toIntOrNull()?.coerceIn(0, 255)?.let { safe ->
                                val next = when (index) {
                                    // The edited channel uses the clamped `safe` value, so "256"
                                    // counts as 255 here. Any other channel whose text is blank or
                                    // non-numeric counts as 0. When the edited field becomes
                                    // empty, `toIntOrNull` gives null and the hex and HSV states
                                    // keep their previous values.
                                    0 -> NorvaTorRgbColor(safe, greenState.value.toIntOrNull()?.coerceIn(0, 255) ?: 0, blueState.value.toIntOrNull()?.coerceIn(0, 255) ?: 0)
                                    1 -> NorvaTorRgbColor(redState.value.toIntOrNull()?.coerceIn(0, 255) ?: 0, safe, blueState.value.toIntOrNull()?.coerceIn(0, 255) ?: 0)
                                    else -> NorvaTorRgbColor(redState.value.toIntOrNull()?.coerceIn(0, 255) ?: 0, greenState.value.toIntOrNull()?.coerceIn(0, 255) ?: 0, safe)
                                }
                                // Hex and HSV come from the clamped colour. A field showing "256"
                                // therefore sits beside a hex value with FF in that channel.
                                hexState.value = next.hex
                                // HSV is recomputed so that the palette marker and the hue strip
                                // move to match the typed channels.
                                next.hsv().also {
                                    hueState.floatValue = it.hue
                                    saturationState.floatValue = it.saturation
                                    brightnessState.floatValue = it.value
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).testTag("appearance-color-${fieldLabel.lowercase()}").semantics(mergeDescendants = false) { contentDescription = componentNames[index] },
                        label = { Text(fieldLabel) },
                        supportingText = { Text("0–255") },
                        // A channel is valid only as one to three digits within 0..255
                        isError = !(Regex("[0-9]{1,3}").matches(value) && value.toIntOrNull()?.let { it in 0..255 } == true),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                        singleLine = true,
                    )
                }
            }
            // take(7) caps input at the length of "#RRGGBB". The hex state keeps whatever was
            // typed, and channels and HSV change only when norvaTorNormalizeHex accepts it.
            OutlinedTextField(
                value = hexState.value,
                onValueChange = { nextValue ->
                    hexState.value = nextValue.take(7)
                    norvaTorNormalizeHex(hexState.value)?.let { safe ->
                        val rgb = safe.drop(1).chunked(2).map { it.toInt(16) }
                        // The normalized value is split after its leading "#" into pairs read as
                        // base 16. For example, "#1A2B3C" gives 26, 43 and 60. Indexing into three
                        // entries depends on the normalized result always being "#" followed by
                        // six hex digits.
                        redState.value = rgb[0].toString()
                        greenState.value = rgb[1].toString()
                        blueState.value = rgb[2].toString()
                        // HSV comes from the parsed channels, so the palette and the hue strip
                        // follow a valid hex entry.
                        NorvaTorRgbColor(rgb[0], rgb[1], rgb[2]).hsv().also {
                            hueState.floatValue = it.hue
                            saturationState.floatValue = it.saturation
                            brightnessState.floatValue = it.value
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("appearance-color-hex"),
                label = { Text("HEX") },
                supportingText = { Text("#RRGGBB") },
                isError = norvaTorNormalizeHex(hexState.value) == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
            )
        }
        // The buttons sit outside the scrolling column and stay visible however long the editor
        // grows.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp).testTag("appearance-color-cancel")) { Text("Отмена") }
            // Save hands back the caller's `color` as it was at composition time, not a value
            // rebuilt from the text fields.
            Button(onClick = { onSave(color) }, modifier = Modifier.heightIn(min = 48.dp).testTag("appearance-color-save"), enabled = canSave) { Text("Готово") }
        }
    }
}
