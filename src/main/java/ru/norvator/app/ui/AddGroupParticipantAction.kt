/*
 * Suspending action that adds one friend to the group held in channel and returns the channel the
 * API call yields. It reads channel.value only when invoked, so it targets whichever group is
 * current at that moment.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.core.addGroupParticipant

internal class AddGroupParticipantAction(
    private val api: NorvaTorApi,
    private val token: String?,
    private val friend: NorvaTorRelationship,
    private val channel: androidx.compose.runtime.MutableState<NorvaTorChannel>,
) : suspend () -> NorvaTorChannel {
    override suspend fun invoke(): NorvaTorChannel =
        api.addGroupParticipant(
            requireNotNull(token), channel.value.id, friend.userId)
}
