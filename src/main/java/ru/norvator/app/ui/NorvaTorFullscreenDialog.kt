/*
 * Shows composable content in a dialog whose window covers the whole screen. The dialog properties
 * turn off platform width and system-window fitting. A SideEffect then forces the underlying
 * window to MATCH_PARENT and to resize for the keyboard, and the content is centered inside the
 * safe drawing insets. When outside-click dismissal is on, a full-size tap layer handles taps on
 * the empty area, because the window fills the screen.
 */
package ru.norvator.app.ui

import android.view.WindowManager
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Диалог на весь экран со стабильными размерами и safe area.
 * По умолчанию клик по затемненной области закрывает диалог.
 */
@Composable
fun NorvaTorFullscreenDialog(
    onDismissRequest: () -> Unit,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false drops the platform width limit, and decorFitsSystemWindows =
    // false lets the window draw under the system bars.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // The cast gives null when the view's parent is not a DialogWindowProvider, and then the
        // SideEffect changes nothing.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        SideEffect {
            dialogWindow?.let { window ->
                val lp = window.attributes
                // The dialog window may be sized to wrap its content, so this forces full
                // screen again. The check skips setLayout when the size is already right, since
                // SideEffect runs after every recomposition.
                if (lp.width != WindowManager.LayoutParams.MATCH_PARENT ||
                    lp.height != WindowManager.LayoutParams.MATCH_PARENT
                ) {
                    window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                    )
                }
                // Окно диалога подстраивается под клавиатуру (ADJUST_RESIZE), остальные флаги сохраняются.
                val adjustResize = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                // Only the adjust bits are compared, so a mode holding ADJUST_PAN, or
                // ADJUST_RESIZE with extra state bits, is handled correctly.
                if ((lp.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) != adjustResize) {
                    // Clearing the adjust bits before OR-ing in ADJUST_RESIZE keeps the soft-input
                    // state bits as they were.
                    window.setSoftInputMode(
                        (lp.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or adjustResize,
                    )
                }
            }
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (dismissOnClickOutside) {
                // This layer is declared before the content box, so it lies beneath it.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(onDismissRequest) {
                            // Keying pointerInput on onDismissRequest restarts detection when the
                            // callback changes, so a stale one is never called.
                            detectTapGestures(onTap = { onDismissRequest() })
                        },
                )
            }
            // safeDrawingPadding keeps the content clear of bars, cutouts and the keyboard, which
            // the window no longer insets itself.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                content()
            }
        }
    }
}
