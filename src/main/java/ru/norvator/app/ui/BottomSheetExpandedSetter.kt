/*
 * Callback that writes its Boolean argument into the shared bottom-sheet flag, letting callers
 * expand or collapse it.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class BottomSheetExpandedSetter(
    private val bottomSheetExpanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        bottomSheetExpanded.value = value
    }
}
