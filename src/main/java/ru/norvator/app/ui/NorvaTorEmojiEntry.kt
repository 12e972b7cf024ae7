/*
 * One emoji: its symbol text and the lowercased names used in search.
 */
package ru.norvator.app.ui

data class NorvaTorEmojiEntry(val symbol: String, val names: List<String>)
