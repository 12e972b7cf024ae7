/*
 * Sorts channels by ascending position with compareValues, the same order as
 * ChannelByPositionComparator.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

class ChannelByPositionComparatorAlt() : Comparator<NorvaTorChannel> {
    override fun compare(first: NorvaTorChannel, second: NorvaTorChannel): Int {
        return compareValues(first.position, second.position)
    }
}
