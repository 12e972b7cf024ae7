package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

/**
 * Writes the member search text typed in the Members tab.
 */
internal class NorvaTorGuildAdminQueryListener(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        setGuildAdminSearch(query, text)
    }
}
