/*
 * Callback that flips the shared bottom-sheet flag on each call, so true becomes false and false
 * becomes true.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class BottomSheetToggle(
    private val bottomSheetExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bottomSheetExpanded.value = !bottomSheetExpanded.value
    }
}
