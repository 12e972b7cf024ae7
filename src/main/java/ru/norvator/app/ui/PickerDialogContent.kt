/*
 * Draws the color dialog's full-screen layer: a tap-to-dismiss backdrop behind a centered panel
 * that hosts RgbColorPickerContent. The panel's width and height are capped. State holders, the
 * current color and the callbacks come in through the constructor and are passed unchanged to the
 * editor. invoke must run in composition because it reads a composition local. Insets come from
 * the measured visible window padding, or from system bar and IME padding when that padding is
 * null.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorRgbColor
import ru.norvator.app.ui.theme.norvaTorPanelShape

internal class PickerDialogContent(
    private val onDismiss: () -> Unit,
    private val label: String,
    private val hexDelegate: MutableState<String>,
    private val redDelegate: MutableState<String>,
    private val greenDelegate: MutableState<String>,
    private val blueDelegate: MutableState<String>,
    private val hueDelegate: MutableFloatState,
    private val saturationDelegate: MutableFloatState,
    private val brightnessDelegate: MutableFloatState,
    private val color: NorvaTorRgbColor,
    private val onSave: (NorvaTorRgbColor) -> Unit,
    private val canSave: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Composition locals can only be read inside a composable, so the focus manager is fetched
        // here and handed down to the editor.
        val focusManager = LocalFocusManager.current
        val visibleWindowPadding = rememberRgbDialogVisibleWindowPadding()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (visibleWindowPadding != null) {
                        Modifier.padding(visibleWindowPadding)
                    } else {
                        // This fallback keeps the panel clear of the system bars and the on-screen
                        // keyboard.
                        Modifier
                            .systemBarsPadding()
                            .imePadding()
                    },
                )
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Tapping outside the panel dismisses the dialog.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(onDismiss) {
                        // The gesture handler is keyed on onDismiss, so it restarts when the
                        // callback changes instead of calling a stale one.
                        detectTapGestures { onDismiss() }
                    },
            )
            // maxHeight is the BoxWithConstraints height left after the insets and the 16 dp
            // padding, so the panel never exceeds the visible area. Its width fills the space up
            // to 440 dp.
            Surface(
                modifier = Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .testTag("appearance-color-dialog")
                    .semantics {
                        // The label becomes the panel's accessibility text, and the test tag above
                        // lets UI tests find the panel.
                        contentDescription = label
                    }
                    // Taps on the panel itself must not reach the dismiss layer.
                    .pointerInput(Unit) {
                        detectTapGestures { }
                    },
                shape = norvaTorPanelShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // The editor gets the dialog's state, focus manager and callbacks unchanged.
                RgbColorPickerContent(
                    label,
                    hexDelegate,
                    redDelegate,
                    greenDelegate,
                    blueDelegate,
                    hueDelegate,
                    saturationDelegate,
                    brightnessDelegate,
                    focusManager,
                    color,
                    onDismiss,
                    onSave,
                    canSave,
                )
            }
        }
    }
}
