/*
 * Text-change callback that writes each new input into the shared query state.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

internal class GuildQueryChange(
    private val query: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
