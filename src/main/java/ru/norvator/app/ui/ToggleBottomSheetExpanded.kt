/*
 * Callback that flips the held Boolean state, so two calls restore the starting value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleBottomSheetExpanded(
    private val bottomSheetExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        bottomSheetExpanded.value = !bottomSheetExpanded.value
    }
}
