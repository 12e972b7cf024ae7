/*
 * Sort key for private channels by name; a channel with no name sorts as an empty string.
 */
package ru.norvator.app.core

internal object PrivateChannelNameSelector : (NorvaTorChannel) -> Comparable<*> {
    override fun invoke(channel: NorvaTorChannel): String = channel.name ?: ""
}
