/*
 * Text-change callback that writes each edit straight into the shared query state.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class NorvaTorHomeHubQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
    }
}
