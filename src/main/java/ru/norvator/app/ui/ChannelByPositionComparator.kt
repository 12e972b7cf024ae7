/*
 * Orders channels by ascending position; compareValues puts a null position, if allowed, first.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

class ChannelByPositionComparator() : Comparator<NorvaTorChannel> {
    override fun compare(first: NorvaTorChannel, second: NorvaTorChannel): Int {
        return compareValues(first.position, second.position)
    }
}
