/*
 * Suspending callback that, given a session token, calls the API to leave the one guild fixed at
 * construction.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.leaveGuild

@Suppress("ParamsComparedByRef")
internal class LeaveGuild(
    private val api: NorvaTorApi,
    private val guildId: String,
) : (suspend (String) -> Unit) {
    override suspend fun invoke(token: String) {
        api.leaveGuild(token, guildId)
    }
}
