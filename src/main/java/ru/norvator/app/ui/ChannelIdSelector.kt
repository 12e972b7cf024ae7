/*
 * Maps a channel to its id, returned as Any.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

private object ChannelIdSelector : (NorvaTorChannel) -> Any {
    override fun invoke(channel: NorvaTorChannel): Any {
        return channel.id
    }
}
