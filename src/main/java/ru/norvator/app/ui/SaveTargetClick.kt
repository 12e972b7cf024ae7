/*
 * Zero-argument click handler that reads the target, its integer type, and the allow and deny
 * masks only when clicked, so the latest edits are used. It passes them to onSave in that order.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.math.BigInteger

private class SaveTargetClick(
    private val onSave: (String, Int, BigInteger, BigInteger) -> Unit,
    private val targetState: MutableState<String>,
    private val targetTypeState: MutableIntState,
    private val allowState: MutableState<BigInteger>,
    private val denyState: MutableState<BigInteger>,
) : () -> Unit {
    override fun invoke() {
        onSave(
            targetState.value,
            targetTypeState.intValue,
            allowState.value,
            denyState.value,
        )
    }
}
