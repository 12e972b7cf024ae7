/*
 * Handles a drag by adding each drag delta to the X and Y offset states it shares with the caller.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class PictureInPictureDrag(
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change stops other gesture handlers from also reacting to this drag.
        change.consume()
        offsetX.floatValue += dragAmount.x
        offsetY.floatValue += dragAmount.y
    }
}
