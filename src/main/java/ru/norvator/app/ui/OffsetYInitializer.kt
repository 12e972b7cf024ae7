/*
 * Each call returns a new, separate float state starting at zero, for the Y offset.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal object OffsetYInitializer : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(0f)
}
