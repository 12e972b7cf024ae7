/*
 * Returns a new nullable string state that starts as null; each invocation creates an independent
 * state object.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NorvaTorActiveVoiceFullscreenTileKeyInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
