/*
 * Gives each guild a stable lazy-list key; for example, id 42 becomes "guild-42".
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

internal object NorvaTorHomeHubGuildKey : (NorvaTorGuild) -> Any {
    override fun invoke(guild: NorvaTorGuild): Any {
        return "guild-${guild.id}"
    }
}
