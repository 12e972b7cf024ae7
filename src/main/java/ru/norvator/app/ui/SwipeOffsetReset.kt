/*
 * Builds a callback that sets the shared swipe offset state back to zero.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal fun SwipeOffsetReset(swipeOffset: MutableState<Float>): () -> Unit = {
    swipeOffset.value = 0f
}
