/*
 * Builds the drag callback for the bottom sheet: it flags dragging and moves the offset by each
 * delta.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * The offset is clamped to 0..collapsedOffsetPx; for example, offset 50 with delta -80 gives 0.
 */
internal fun bottomSheetDragHandler(
    collapsedOffsetPx: Float,
    isDragging: MutableState<Boolean>,
    dragOffsetPx: MutableFloatState,
): (Float) -> Unit = { deltaPx ->
    isDragging.value = true
    dragOffsetPx.floatValue =
        (dragOffsetPx.floatValue + deltaPx).coerceIn(0f, collapsedOffsetPx)
}
