package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

/**
 * Maps a channel to its id, returned as Any.
 */
private object ChannelIdSelector : (NorvaTorChannel) -> Any {
    override fun invoke(channel: NorvaTorChannel): Any =
        channel.id
}
