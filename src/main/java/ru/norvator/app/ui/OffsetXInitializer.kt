/*
 * Each call returns a new, separate float state starting at zero, for the X offset.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal object OffsetXInitializer : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(0f)
}
