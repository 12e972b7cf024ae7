/*
 * Builds a release callback that calls onReply once the offset is far enough left, then zeroes the
 * offset.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal fun SwipeReplyRelease(
    swipeOffset: MutableState<Float>,
    onReply: () -> Unit,
    replyThresholdPx: Float,
): () -> Unit = {
    if (swipeOffset.value <= -replyThresholdPx) {
        // With a threshold of 100, an offset of -100 or lower replies, but -99 does not.
        onReply()
    }
    swipeOffset.value = 0f
}
