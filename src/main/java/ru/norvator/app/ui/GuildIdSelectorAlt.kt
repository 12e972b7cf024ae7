/*
 * Same guild-to-id mapping as GuildIdSelector, as a separate file-private object.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

private object GuildIdSelectorAlt : (NorvaTorGuild) -> String {
    override fun invoke(guild: NorvaTorGuild): String = guild.id
}
