/*
 * Holds one channel member's id, shown name and optional avatar link.
 */
package ru.norvator.app.core

data class NorvaTorChannelRecipient(
    val id: String,
    val name: String,
    val avatarUrl: String?
)
