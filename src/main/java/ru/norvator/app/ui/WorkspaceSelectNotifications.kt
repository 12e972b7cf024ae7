/*
 * A zero-argument action that selects the Notifications tab through the given callback.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.MainTab

internal class WorkspaceSelectNotifications(
    private val onSelectTab: (MainTab) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectTab(MainTab.Notifications)
    }
}
