/*
 * Sets homeVisible false, then selects the guild with the given id.
 */
package ru.norvator.app.ui

internal class WorkspaceGuildSelected(
    private val onSelectGuild: (String) -> Unit,
    private val homeVisible: androidx.compose.runtime.MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        homeVisible.value = false
        onSelectGuild(id)
    }
}
