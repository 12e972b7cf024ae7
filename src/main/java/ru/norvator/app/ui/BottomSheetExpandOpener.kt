/*
 * Callback that sets the shared bottom-sheet flag to true, however often it is called.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class BottomSheetExpandOpener(
    private val bottomSheetExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bottomSheetExpanded.value = true
    }
}
