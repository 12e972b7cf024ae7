/*
 * Binds a guild to a callback, giving a handler with no arguments that passes the guild's id.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

internal class GuildClickAction(
    private val onGuild: (String) -> Unit,
    private val guild: NorvaTorGuild,
) : () -> Unit {
    override fun invoke() {
        onGuild(guild.id)
    }
}
