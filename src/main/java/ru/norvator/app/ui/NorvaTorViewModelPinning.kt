package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.unpinMessage

/**
 * Pins or unpins a message, depending on its current pinned state.
 */
internal suspend fun NorvaTorViewModel.applyMessagePin(message: NorvaTorMessage, token: String) {
    // The action depends only on message.pinned, so that flag must match the server's current
    // state.
    if (message.pinned) {
        api.unpinMessage(token = token, channelId = message.channelId, messageId = message.id)
    } else {
        api.pinMessage(token = token, channelId = message.channelId, messageId = message.id)
    }
}
