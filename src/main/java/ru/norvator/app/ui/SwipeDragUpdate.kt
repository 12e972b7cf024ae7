package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.ranges.coerceIn

/**
 * With replyThresholdPx 100, the offset stays within -180..0; rightward drags clamp at 0.
 */
internal fun SwipeDragUpdate(
    swipeOffset: MutableState<Float>,
    replyThresholdPx: Float,
): (PointerInputChange, Float) -> Unit = { _, dragAmount ->
    // Only leftward swipes, capped at 1.8x the reply threshold.
    swipeOffset.value = (swipeOffset.value + dragAmount).coerceIn(-replyThresholdPx * 1.8f, 0f)
}
