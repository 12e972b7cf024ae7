/*
 * Shows a modal picker that edits one RGB color through a saturation/brightness palette, a hue
 * slider, a hex field and three decimal channel fields, then hands the chosen color to a save
 * callback. NorvaTorRgbColorPicker keeps two saved copies of the color: hue, saturation and
 * brightness floats that drive the palette, the strip and the preview, and red, green, blue and
 * hex strings that back the text fields. Each editor writes its own state and then pushes the
 * derived color into the other copy through setColor, which keeps the two in step. Save is enabled
 * only while the channel texts and the hex text name the same valid color.
 * rememberRgbDialogVisibleWindowPadding measures how much of the dialog's view lies outside the
 * visible window frame, so the content can be padded into the part the keyboard and bars leave
 * free.
 */
package ru.norvator.app.ui

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import ru.norvator.app.core.NorvaTorRgbColor
import ru.norvator.app.core.norvaTorNormalizeHex
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.classicAccent
import ru.norvator.app.ui.theme.classicBrandLime
import ru.norvator.app.ui.theme.classicDanger
import ru.norvator.app.ui.theme.classicDivider
import ru.norvator.app.ui.theme.classicLightCard
import ru.norvator.app.ui.theme.classicLightText
import ru.norvator.app.ui.theme.classicMutedText
import ru.norvator.app.ui.theme.classicNight
import ru.norvator.app.ui.theme.classicPanel
import ru.norvator.app.ui.theme.norvaTorControlShape

/**
 * Every piece of editor state is a rememberSaveable keyed on initialColor.hex, so it survives
 * rotation and process recreation but resets once the caller opens the picker with a different
 * starting color. onDismiss is wired to both the dialog's dismiss request and the Cancel button,
 * while onSave receives the HSV-derived selectedColor rather than a color parsed from the text
 * fields.
 */
@Composable
fun NorvaTorRgbColorPicker(
    label: String,
    initialColor: NorvaTorRgbColor,
    onDismiss: () -> Unit,
    onSave: (NorvaTorRgbColor) -> Unit,
) {
    // Computed once per initialColor and used only to seed the three float states below.
    val initialHsvColor = remember(initialColor) { initialColor.hsv() }
    val hueState = rememberSaveable(initialColor.hex) {
        mutableFloatStateOf(initialHsvColor.hue)
    }
    var hue by hueState
    val saturationState = rememberSaveable(initialColor.hex) {
        mutableFloatStateOf(initialHsvColor.saturation)
    }
    var saturation by saturationState
    val brightnessState = rememberSaveable(initialColor.hex) {
        mutableFloatStateOf(initialHsvColor.value)
    }
    var brightness by brightnessState
    val redState = rememberSaveable(initialColor.hex) {
        mutableStateOf(initialColor.red.toString())
    }
    var redText by redState
    val greenState = rememberSaveable(initialColor.hex) {
        mutableStateOf(initialColor.green.toString())
    }
    var greenText by greenState
    val blueState = rememberSaveable(initialColor.hex) {
        mutableStateOf(initialColor.blue.toString())
    }
    var blueText by blueState
    val hexState = rememberSaveable(initialColor.hex) {
        mutableStateOf(initialColor.hex)
    }
    var hexText by hexState
    // Recomputed from the floats on every composition, so the preview box and the value passed to
    // onSave always follow the palette and the hue strip.
    val selectedColor = NorvaTorRgbColor.fromHsv(hue, saturation, brightness)
    // Null whenever any of the three channel texts fails to parse, since the call is made with
    // `?.` below.
    val channelColor = NorvaTorRgbColor.fromChannels(redText, greenText, blueText)
    // Both sides must agree: if a channel is unparsable, channelColor is null and the comparison
    // fails, and a partly typed hex that norvaTorNormalizeHex rejects gives null on the right,
    // which the second check also rules out. So Save is enabled only once channels and hex name
    // the same color, after they were last synced by setColor or HexInputHandler.
    val canSave = channelColor?.hex == norvaTorNormalizeHex(hexText) && norvaTorNormalizeHex(hexText) != null

    // Copies a color into the four text states; with updateHue it also moves the palette and strip
    // to that color's HSV. A color with zero saturation, such as a gray, keeps the current hue, so
    // typing 128,128,128 does not snap the hue strip to whatever hue hsv() reports for a gray.
    fun setColor(color: NorvaTorRgbColor, updateHue: Boolean) {
        redText = color.red.toString()
        greenText = color.green.toString()
        blueText = color.blue.toString()
        hexText = color.hex
        if (updateHue) {
            val hsv = color.hsv()
            if (hsv.saturation != 0f) hue = hsv.hue
            saturation = hsv.saturation
            brightness = hsv.value
        }
    }

    // Called by a channel field with its index: 0 is red, 1 is green, and any other index writes
    // blue.
    fun updateChannels(
        index: Int,
        value: String,
    ) {
        // The stored text is capped at 32 characters, so a long paste is cut before it reaches
        // state.
        val filtered = value.take(32)
        when (index) {
            0 -> redText = filtered
            1 -> greenText = filtered
            else -> blueText = filtered
        }
        // The floats and hex move only once all three channels parse, so an intermediate edit such
        // as an emptied field leaves the palette where it was. When they do parse, setColor
        // rewrites all three channel texts from the parsed color and resets hue, saturation and
        // brightness from it.
        NorvaTorRgbColor.fromChannels(redText, greenText, blueText)?.let { setColor(it, updateHue = true) }
    }

    // Цвета элементов диалога следуют светлой или тёмной теме.
    val isDark = LocalNorvaTorStyleTokens.current.dark
    val pickerScheme =
        remember(isDark) {
            if (isDark) {
                darkColorScheme(
                    primary = classicBrandLime,
                    onPrimary = classicNight,
                    surface = classicPanel,
                    onSurface = classicLightCard,
                    onSurfaceVariant = classicMutedText,
                    error = classicDanger,
                    outline = classicDivider,
                )
            } else {
                lightColorScheme(
                    primary = classicAccent,
                    onPrimary = classicLightCard,
                    surface = classicLightCard,
                    onSurface = classicLightText,
                    onSurfaceVariant = Color(0xFF596577),
                    error = classicDanger,
                    outline = Color(0xFFB2BDCA),
                )
            }
        }

    // With usePlatformDefaultWidth off the content may span the whole window, and with
    // decorFitsSystemWindows off the dialog draws behind the system bars, so the padding chain
    // below handles the keyboard and bar insets itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        MaterialTheme(colorScheme = pickerScheme) {
            // Null until the first measurement has run; the modifier chain below then falls back
            // to no extra padding.
            val visibleWindowPadding = rememberRgbDialogVisibleWindowPadding()
            // The measured padding is applied and also consumed, so safeDrawingPadding then adds
            // only the part of the system insets that the measured padding has not already
            // covered, instead of counting the keyboard twice.
            BoxWithConstraints(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .then(visibleWindowPadding?.let { Modifier.padding(it).consumeWindowInsets(it) } ?: Modifier)
                        .safeDrawingPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Either a short or a narrow space switches to the stacked layout; for example a
                // 400dp-wide phone in portrait is compact because 400 < 560, even when it is tall.
                val compactDialog = maxHeight < 420.dp || maxWidth < 560.dp
                // Capping the height at the box's maxHeight and then adding verticalScroll makes
                // the column scroll instead of overflowing when the fields do not fit, for example
                // with the keyboard open.
                val contentModifier =
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = if (compactDialog) 600.dp else 520.dp)
                        .heightIn(max = maxHeight)
                        .verticalScroll(rememberScrollState())
                        .clipToBounds()
                Column(
                    modifier = contentModifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                Text(
                    label,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The dragged saturation and brightness are stored directly and setColor runs with
                // updateHue=false, so these floats stay exactly as dragged instead of being
                // re-derived from the rounded RGB color. For example, at brightness 0 every color
                // is black, and re-deriving would drop the chosen saturation.
                RgbSaturationValuePalette(
                    hue = hue,
                    saturation = saturation,
                    brightness = brightness,
                    onSelect = { x, y ->
                        saturation = x
                        brightness = y
                        setColor(NorvaTorRgbColor.fromHsv(hue, x, y), updateHue = false)
                    },
                )
                // Only the hue changes here; the other two floats are reused to rebuild the RGB
                // and hex texts.
                RgbHueStrip(
                    hue = hue,
                    onChange = {
                        hue = it
                        setColor(NorvaTorRgbColor.fromHsv(it, saturation, brightness), updateHue = false)
                    },
                )
                // The compact branch stacks the preview label, a full-width swatch, the hex field
                // and the channel row. The wide branch puts the label and swatch beside the hex
                // field, split 0.42 to 0.58, and places the channel row below.
                if (compactDialog) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            appearanceText("Предпросмотр", "Preview"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(42.dp)
                                    .clip(norvaTorControlShape(8.dp))
                                    .background(
                                        selectedColor.composeColor(),
                                        norvaTorControlShape(8.dp),
                                    ),
                        )
                        // The change callback is a HexInputHandler built over the seven shared
                        // states, so hex edits update the channels and floats without going
                        // through updateChannels.
                        NorvaTorHexColorField(
                            value = hexText,
                            onValueChange = HexInputHandler(hexState, redState, greenState, blueState, hueState, saturationState, brightnessState),
                            modifier = Modifier.height(60.dp),
                            previewColor =
                                norvaTorNormalizeHex(hexText)?.let {
                                    NorvaTorRgbColor.fromHex(it)?.composeColor()
                                },
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The index from forEachIndexed picks both the accessibility
                                // description and the channel that updateChannels writes, so this
                                // list must stay in red, green, blue order.
                                listOf(
                                    appearanceText("Кр", "R") to redText,
                                    appearanceText("Зл", "G") to greenText,
                                    appearanceText("Сн", "B") to blueText,
                                ).forEachIndexed { index, field ->
                                    RgbChannelField(
                                        modifier = Modifier.weight(1f),
                                        label = field.first,
                                        value = field.second,
                                        contentDescription =
                                            when (index) {
                                                0 -> appearanceText("Красный канал RGB", "RGB red channel")
                                                1 -> appearanceText("Зелёный канал RGB", "RGB green channel")
                                                else -> appearanceText("Синий канал RGB", "RGB blue channel")
                                            },
                                        onValueChange = { updateChannels(index, it) },
                                        onDone = {
                                            if (canSave) onSave(selectedColor)
                                        },
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Same controls as the compact branch, laid out side by side; any change to
                    // the fields must be made in both branches.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(0.42f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                appearanceText("Предпросмотр", "Preview"),
                                modifier = Modifier.width(88.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Box(
                                modifier =
                                    Modifier
                                        .width(76.dp)
                                        .height(42.dp)
                                        .clip(norvaTorControlShape(8.dp))
                                        .background(
                                            selectedColor.composeColor(),
                                            norvaTorControlShape(8.dp),
                                        ),
                            )
                        }
                        NorvaTorHexColorField(
                            value = hexText,
                            onValueChange = HexInputHandler(hexState, redState, greenState, blueState, hueState, saturationState, brightnessState),
                            modifier = Modifier.weight(0.58f).height(60.dp),
                            previewColor =
                                norvaTorNormalizeHex(hexText)?.let {
                                    NorvaTorRgbColor.fromHex(it)?.composeColor()
                                },
                        )
                    }
                    // The RGB row matches the compact one; pressing Done in a channel saves only
                    // while canSave holds.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            listOf(
                                appearanceText("Кр", "R") to redText,
                                appearanceText("Зл", "G") to greenText,
                                appearanceText("Сн", "B") to blueText,
                            ).forEachIndexed { index, field ->
                                RgbChannelField(
                                    modifier = Modifier.weight(1f),
                                    label = field.first,
                                    value = field.second,
                                    contentDescription =
                                        when (index) {
                                            0 -> appearanceText("Красный канал RGB", "RGB red channel")
                                            1 -> appearanceText("Зелёный канал RGB", "RGB green channel")
                                            else -> appearanceText("Синий канал RGB", "RGB blue channel")
                                        },
                                    onValueChange = { updateChannels(index, it) },
                                    onDone = {
                                        if (canSave) onSave(selectedColor)
                                    },
                                )
                            }
                        }
                    }
                }
                // Buttons are right-aligned; Save stays disabled while canSave is false, matching
                // the Done action in the channel fields.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    AppGhostButton(appearanceText("Отмена", "Cancel"), onDismiss)
                    Spacer(Modifier.width(8.dp))
                    AppPrimaryButton(
                        appearanceText("Сохранить", "Save"),
                        onClick = { onSave(selectedColor) },
                        enabled = canSave,
                    )
                }
            }
            }
        }
    }
}

/**
 * Returns the gap between each edge of the current view and the part of it that lies inside the
 * window's visible display frame, in dp, or null before the first successful measurement. For
 * example, a view at screen (0,0) sized 1080×2400 px with a visible frame of (0,80)–(1080,1500)
 * gives left 0, top 80, right 0 and bottom 900 px, converted to dp at the current density.
 */
@Composable
internal fun rememberRgbDialogVisibleWindowPadding(): PaddingValues? {
    val view = LocalView.current
    val density = LocalDensity.current
    // Holds the last measured edges in pixels; writing to it recomposes readers of the returned
    // padding.
    val visibleEdges = remember(view) { mutableStateOf<RgbVisibleWindowEdges?>(null) }
    // The Rects and origin array are allocated once per view and reused on every run, since the
    // listener can fire on every layout pass.
    val updateVisibleFrame =
        remember(view) {
            val visibleFrame = Rect()
            val intersectedFrame = Rect()
            val viewOrigin = IntArray(2)
            Runnable {
                // A view that is detached or not yet laid out has no meaningful frame, so the
                // previous edges are kept.
                if (!view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return@Runnable

                // Both rectangles are taken in screen coordinates, so the view's own bounds are
                // rebuilt from its screen origin before intersecting.
                view.getWindowVisibleDisplayFrame(visibleFrame)
                view.getLocationOnScreen(viewOrigin)
                intersectedFrame.set(
                    viewOrigin[0],
                    viewOrigin[1],
                    viewOrigin[0] + view.width,
                    viewOrigin[1] + view.height,
                )
                // When the view and the visible frame do not overlap, intersect returns false and
                // the previous edges are kept rather than producing negative gaps.
                if (!intersectedFrame.intersect(visibleFrame)) return@Runnable

                // Each edge is the distance from the view's edge inward to the visible part, so
                // all four values are zero or positive.
                val nextEdges =
                    RgbVisibleWindowEdges(
                        left = intersectedFrame.left - viewOrigin[0],
                        top = intersectedFrame.top - viewOrigin[1],
                        right = viewOrigin[0] + view.width - intersectedFrame.right,
                        bottom = viewOrigin[1] + view.height - intersectedFrame.bottom,
                    )
                // Assigning only on change avoids a recomposition on every global layout pass when
                // nothing moved.
                if (visibleEdges.value != nextEdges) {
                    visibleEdges.value = nextEdges
                }
            }
        }
    // Keyed on the view and the runnable, so a new view re-registers while an unchanged one keeps
    // one listener.
    DisposableEffect(view, updateVisibleFrame) {
        val viewTreeObserver = view.viewTreeObserver
        val listener = ViewTreeObserver.OnGlobalLayoutListener { updateVisibleFrame.run() }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The posted run measures once after the current frame, before any layout change has fired
        // the listener.
        view.post(updateVisibleFrame)
        // If the captured observer is no longer alive, the listener is removed from the view's
        // current observer instead, and any still-pending posted run is cancelled so it cannot
        // fire after disposal.
        onDispose {
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalLayoutListener(listener)
            } else {
                view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
            view.removeCallbacks(updateVisibleFrame)
        }
    }
    // Reading these insets makes this composable recompose when the keyboard or bars change, and
    // the LaunchedEffect below then re-measures, in case no global layout pass reports the change.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val statusBarTop = WindowInsets.systemBars.getTop(density)
    val navigationBottom = WindowInsets.systemBars.getBottom(density)
    LaunchedEffect(view, imeBottom, statusBarTop, navigationBottom) { updateVisibleFrame.run() }
    // Before the first measurement the caller gets null and applies no extra padding.
    val edges = visibleEdges.value ?: return null
    return PaddingValues.Absolute(
        left = with(density) { edges.left.toDp() },
        top = with(density) { edges.top.toDp() },
        right = with(density) { edges.right.toDp() },
        bottom = with(density) { edges.bottom.toDp() },
    )
}

/**
 * Draws a saturation/brightness square for a fixed hue and reports touches and drags as a pair of
 * values in 0..1, with saturation first and brightness second. The drawn indicator shows the
 * current saturation and brightness passed in, so it moves only after the caller updates them.
 */
@Composable
internal fun RgbSaturationValuePalette(
    hue: Float,
    saturation: Float,
    brightness: Float,
    onSelect: (Float, Float) -> Unit,
) {
    // pointerInput is keyed on Unit and never restarts, so the gesture code reads the latest
    // onSelect through this updated state instead of keeping the callback from the first
    // composition.
    val latestSelectState = rememberUpdatedState(onSelect)
    val latestSelect by latestSelectState
    val selectionDescription =
        appearanceText(
            "Выбор насыщенности и яркости в палитре",
            "Palette: saturation and brightness",
        )
    // Announced as the current state, for example "Saturation: 75%, Brightness: 40%" for 0.75 and
    // 0.4.
    val selectionState =
        appearanceText("Насыщенность цвета", "Saturation") +
            ": ${(saturation * 100f).roundToInt()}%, " +
            appearanceText("Яркость цвета", "Brightness") +
            ": ${(brightness * 100f).roundToInt()}%"
    val increaseSaturationLabel = appearanceText("Повысить насыщенность", "Increase saturation")
    val decreaseSaturationLabel = appearanceText("Снизить насыщенность", "Decrease saturation")
    val increaseBrightnessLabel = appearanceText("Повысить яркость", "Increase brightness")
    val decreaseBrightnessLabel = appearanceText("Снизить яркость", "Decrease brightness")
    val paletteShape = norvaTorControlShape(12.dp)

    Canvas(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(168.dp)
                .clip(paletteShape)
                .testTag("appearance-color-palette")
                .semantics {
                    contentDescription = selectionDescription
                    stateDescription = selectionState
                    // Each action receives the current saturation and brightness plus the
                    // updated-state holder, so it can report new values through the latest
                    // onSelect.
                    customActions =
                        listOf(
                            CustomAccessibilityAction(increaseSaturationLabel, SaturationIncrease(saturation, brightness, latestSelectState)),
                            CustomAccessibilityAction(decreaseSaturationLabel, SaturationDecrease(saturation, brightness, latestSelectState)),
                            CustomAccessibilityAction(increaseBrightnessLabel, BrightnessIncrease(saturation, brightness, latestSelectState)),
                            CustomAccessibilityAction(decreaseBrightnessLabel, BrightnessDecrease(saturation, brightness, latestSelectState)),
                        )
                }
                .pointerInput(Unit) {
                    // Position maps to values by x divided by width and one minus y divided by
                    // height, clamped to 0..1; a touch at 75% of the width and 25% of the height
                    // gives saturation 0.75 and brightness 0.75. Touches that start or drag
                    // outside the square clamp to its edge.
                    awaitEachGesture {
                        // Saturation grows to the right, brightness grows upwards.
                        val down = awaitFirstDown()
                        latestSelect(
                            (down.position.x / size.width).coerceIn(0f, 1f),
                            (1f - down.position.y / size.height).coerceIn(0f, 1f),
                        )
                        // Consuming the down and each drag change keeps the vertical scroll of the
                        // surrounding column from taking over while a selection is being dragged.
                        down.consume()
                        drag(down.id) { change ->
                            latestSelect(
                                (change.position.x / size.width).coerceIn(0f, 1f),
                                (1f - change.position.y / size.height).coerceIn(0f, 1f),
                            )
                            change.consume()
                        }
                    }
                },
    ) {
        // The first layer runs from white at zero saturation to the pure hue at full saturation,
        // with both at full brightness.
        drawRect(
            brush = Brush.horizontalGradient(listOf(Color.White, NorvaTorRgbColor.fromHsv(hue, 1f, 1f).composeColor())),
        )
        // The second layer darkens from nothing at the top to black at the bottom, which matches
        // the brightness mapping used by the gesture.
        drawRect(
            brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)),
        )
        val indicatorRadiusPx = 7.dp.toPx()
        // The indicator is clamped inward by its radius so the whole ring stays inside the clipped
        // square, for example saturation 0 draws it 7dp from the left edge; this needs the square
        // to be at least 14dp in each direction, which the 168dp height provides.
        val indicator =
            Offset(
                x = (saturation * size.width).coerceIn(indicatorRadiusPx, size.width - indicatorRadiusPx),
                y = ((1f - brightness) * size.height).coerceIn(indicatorRadiusPx, size.height - indicatorRadiusPx),
            )
        // A 4dp black stroke under a 2dp white stroke gives a white ring with a dark outline that
        // stays visible on both light and dark parts of the palette.
        drawCircle(Color.Black, radius = indicatorRadiusPx, center = indicator, style = Stroke(width = 4.dp.toPx()))
        drawCircle(Color.White, radius = indicatorRadiusPx, center = indicator, style = Stroke(width = 2.dp.toPx()))
    }
}

/**
 * A Slider over 0..360 degrees, drawn on top of a rainbow bar; every track and tick color is
 * transparent, so only the gradient and the thumb show.
 */
@Composable
internal fun RgbHueStrip(
    hue: Float,
    onChange: (Float) -> Unit,
) {
    val hueDescription = appearanceText("Цветовой тон", "Hue")
    // Seven stops spaced 60° apart, with red at both ends, so both 0 and 360 sit on red.
    val hueColors =
        remember {
            listOf(
                Color.Red,
                Color.Yellow,
                Color.Green,
                Color.Cyan,
                Color.Blue,
                Color.Magenta,
                Color.Red,
            )
        }
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The painted bar sits centred in the 48dp box, 20dp tall and inset 10dp on each side.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .height(20.dp)
                    .clip(norvaTorControlShape(8.dp))
                    .background(Brush.horizontalGradient(hueColors)),
        )
        // The thumb is filled with the selected hue at full saturation and brightness, for example
        // hue 120 gives a pure green thumb.
        Slider(
            value = hue,
            onValueChange = onChange,
            valueRange = 0f..360f,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("appearance-color-hue")
                    .semantics { contentDescription = hueDescription },
            colors =
                SliderDefaults.colors(
                    thumbColor = NorvaTorRgbColor.fromHsv(hue, 1f, 1f).composeColor(),
                    activeTrackColor = Color.Transparent,
                    activeTickColor = Color.Transparent,
                    inactiveTrackColor = Color.Transparent,
                    inactiveTickColor = Color.Transparent,
                ),
        )
    }
}

/**
 * Uses the integer Color constructor with full opacity, so the channels are read on a 0..255
 * scale.
 */
internal fun NorvaTorRgbColor.composeColor(): Color = Color(red, green, blue)

/**
 * setColor over the picker's own states, for the hex field's HexInputHandler: the channels (and the
 * hex text when writeHex) take the color, and the palette and strip follow it; a gray keeps its hue.
 */
internal fun setColor(
    redDelegate: MutableState<String>,
    greenDelegate: MutableState<String>,
    blueDelegate: MutableState<String>,
    hexDelegate: MutableState<String>,
    hueDelegate: MutableFloatState,
    saturationDelegate: MutableFloatState,
    brightnessDelegate: MutableFloatState,
    color: NorvaTorRgbColor,
    writeHex: Boolean,
) {
    // Unlike the picker's local setColor, this version always rewrites hue, saturation and
    // brightness from the color.
    redDelegate.value = color.red.toString()
    greenDelegate.value = color.green.toString()
    blueDelegate.value = color.blue.toString()
    // With writeHex false the hex text is left exactly as typed, so an edit that is still being
    // typed is not overwritten by the formatted hex.
    if (writeHex) hexDelegate.value = color.hex
    val hsv = color.hsv()
    // A color with zero saturation leaves the hue float untouched, so the strip stays where it was
    // instead of moving to the hue hsv() reports for a gray.
    if (hsv.saturation != 0f) hueDelegate.floatValue = hsv.hue
    saturationDelegate.floatValue = hsv.saturation
    brightnessDelegate.floatValue = hsv.value
}

/**
 * The hex text is shown as typed; the field is marked as an error while norvaTorNormalizeHex
 * rejects it, and previewColor (null for an invalid value) fills the leading swatch.
 */
@Composable
private fun NorvaTorHexColorField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    previewColor: Color?,
) {
    // When previewColor is null, leadingIcon is null and no swatch slot is shown.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().testTag("appearance-color-hex"),
        label = { Text("HEX") },
        leadingIcon = previewColor?.let { color -> { Box(Modifier.size(20.dp).clip(norvaTorControlShape(4.dp)).background(color)) } },
        isError = norvaTorNormalizeHex(value) == null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
        singleLine = true,
    )
}

/**
 * One R, G or B field; it is marked as an error unless it holds one to three digits within 0..255.
 */
@Composable
private fun RgbChannelField(
    modifier: Modifier,
    label: String,
    value: String,
    contentDescription: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    // The parameter is copied to a local so the semantics lambda can assign the receiver's
    // contentDescription from it without the names clashing.
    val description = contentDescription
    // The error check needs both parts: the pattern rejects "", "-1" and "1000", and the range
    // check rejects "256" through "999". A leading-zero value such as "007" passes as 7.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.testTag("appearance-color-channel-$label").semantics { this.contentDescription = description },
        label = { Text(label) },
        isError = !(Regex("[0-9]{1,3}").matches(value) && value.toIntOrNull()?.let { it in 0..255 } == true),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
    )
}

@Composable
private fun AppGhostButton(text: String, onClick: () -> Unit) {
    // The minimum height of 48dp keeps the touch target usable; the test tag lets UI tests find
    // the Cancel button.
    TextButton(onClick = onClick, modifier = Modifier.heightIn(min = 48.dp).testTag("appearance-color-cancel")) { Text(text) }
}

@Composable
private fun AppPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean) {
    // Disabled while canSave is false; as with the Cancel button, the minimum height is 48dp and
    // the test tag lets tests find it.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.heightIn(min = 48.dp).testTag("appearance-color-save")) { Text(text) }
}
