/*
 * Bundles a list of emoji entries under a key and a display title.
 */
package ru.norvator.app.ui

data class NorvaTorEmojiGroup(
    val key: String,
    val title: String,
    val entries: List<NorvaTorEmojiEntry>,
)
