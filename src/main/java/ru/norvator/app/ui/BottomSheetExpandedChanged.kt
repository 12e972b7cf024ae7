/*
 * Function object that writes each Boolean it receives into the held Compose state.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class BottomSheetExpandedChanged(
    private val bottomSheetExpanded: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        bottomSheetExpanded.value = expanded
    }
}
