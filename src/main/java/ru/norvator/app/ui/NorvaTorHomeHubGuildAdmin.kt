/*
 * Zero-argument callback that opens the admin action for one fixed guild through the workspace
 * actions.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

internal class NorvaTorHomeHubGuildAdmin(
    private val workspace: NorvaTorWorkspaceActions,
    private val guild: NorvaTorGuild,
) : () -> Unit {
    override fun invoke() {
        workspace.guildAdmin(guild.id)
    }
}
