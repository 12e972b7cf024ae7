/*
 * Zero-argument callback that passes one fixed guild's id to the supplied selection handler.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuild

internal class NorvaTorHomeHubSelectGuild(
    private val onSelectGuild: (String) -> Unit,
    private val guild: NorvaTorGuild,
) : () -> Unit {
    override fun invoke() {
        onSelectGuild(guild.id)
    }
}
