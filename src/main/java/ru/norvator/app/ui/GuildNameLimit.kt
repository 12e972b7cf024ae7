/*
 * Text-field callback that stores each new guild name in shared state, cutting over-long input
 * short instead of rejecting it.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

@Suppress("ParamsComparedByRef")
internal class GuildNameLimit(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Guild names are capped at 100 characters
        name.value = it.take(100)
    }
}
