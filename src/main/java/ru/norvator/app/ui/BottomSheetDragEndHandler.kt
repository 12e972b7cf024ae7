package ru.norvator.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * A negative velocity means upward. With collapsedOffsetPx at 400, the sheet expands below 180 px.
 * The offset snaps before onExpandedChange runs.
 */
internal fun bottomSheetDragEndHandler(
    collapsedOffsetPx: Float,
    onExpandedChange: (Boolean) -> Unit,
    isDragging: MutableState<Boolean>,
    dragOffsetPx: MutableFloatState,
): suspend CoroutineScope.(Float) -> Unit = { velocityPxPerSecond ->
    isDragging.value = false
    // Expand on a fast upward fling or once dragged past the threshold; otherwise collapse.
    val nextExpanded =
        velocityPxPerSecond < -900f || dragOffsetPx.floatValue < collapsedOffsetPx * 0.45f
    dragOffsetPx.floatValue = if (nextExpanded) 0f else collapsedOffsetPx
    onExpandedChange(nextExpanded)
}
