/*
 * File-private copy of GuildClickAction: calling it passes the stored guild's id to onGuild.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

private class GuildClickActionAlt(
    private val onGuild: (String) -> Unit,
    private val guild: NorvaTorGuild,
) : () -> Unit {
    override fun invoke() {
        onGuild(guild.id)
    }
}
