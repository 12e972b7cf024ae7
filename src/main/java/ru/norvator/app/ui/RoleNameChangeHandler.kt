/*
 * Text-change handler that stores the input in nameState, cut to its first 100 characters.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class RoleNameChangeHandler(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it.take(100)
    }
}
