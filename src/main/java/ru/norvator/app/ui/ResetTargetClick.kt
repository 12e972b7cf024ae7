/*
 * Zero-argument click handler that passes the target state's value, read at click time, to
 * onReset.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ResetTargetClick(
    private val onReset: (String) -> Unit,
    private val targetState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onReset(targetState.value)
    }
}
