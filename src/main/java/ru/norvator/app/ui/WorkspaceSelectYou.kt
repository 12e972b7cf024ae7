/*
 * A zero-argument action that selects the You tab through the given callback.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.MainTab

internal class WorkspaceSelectYou(
    private val onSelectTab: (MainTab) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectTab(MainTab.You)
    }
}
