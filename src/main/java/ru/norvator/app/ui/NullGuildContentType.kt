/*
 * Returns null for every guild, so no guild gets a distinct content type.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

private object NullGuildContentType : (NorvaTorGuild) -> Any? {
    override fun invoke(guild: NorvaTorGuild): Any? = null
}
