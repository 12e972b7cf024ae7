/*
 * Models timeline rows as either day dividers or message entries, each exposing a key.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage

internal sealed interface NorvaTorTimelineRow {
    val key: String

    data class DayDivider(val label: String) : NorvaTorTimelineRow {
        /**
         * Prefixing "day:" sets divider keys apart from message ids, unless an id begins the same
         * way.
         */
        override val key = "day:$label"
    }

    data class MessageEntry(val message: NorvaTorMessage) : NorvaTorTimelineRow {
        override val key = message.id
    }
}
