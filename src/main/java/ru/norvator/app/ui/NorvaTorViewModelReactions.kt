package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorReaction
import ru.norvator.app.core.removeOwnReaction

/**
 * Toggles a reaction for the current user: removes it if it is the user's own,
 * adds it otherwise.
 */
internal suspend fun NorvaTorViewModel.applyReaction(
    reaction: NorvaTorReaction,
    message: NorvaTorMessage,
    token: String
) {
    // Only the mine flag picks the call, so tapping an emoji reacted only by others adds the
    // user's reaction.
    if (reaction.mine) {
        api.removeOwnReaction(token, message.channelId, message.id, reaction.emoji)
    } else {
        api.addReaction(token, message.channelId, message.id, reaction.emoji)
    }
}
