/*
 * Writes each new query string into the shared query state.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class QueryChangeHandler(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
