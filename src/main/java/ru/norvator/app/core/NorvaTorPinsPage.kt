/*
 * One page of messages, with a before cursor and a flag saying whether more pages exist.
 */
package ru.norvator.app.core

data class NorvaTorPinsPage(
    val messages: List<NorvaTorMessage>,
    val before: String?,
    val hasMore: Boolean
)
