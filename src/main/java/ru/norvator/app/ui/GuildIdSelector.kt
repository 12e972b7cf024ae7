/*
 * Stateless function object, private to this file, that maps a guild to its id.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

private object GuildIdSelector : (NorvaTorGuild) -> String {
    override fun invoke(guild: NorvaTorGuild): String = guild.id
}
