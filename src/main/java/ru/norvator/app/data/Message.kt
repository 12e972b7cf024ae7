/*
 * Immutable chat message; reactions default to empty, while mine and hasMention default to false.
 */
package ru.norvator.app.data

data class Message(
    val id: String,
    val author: String,
    val accent: Long,
    val body: String,
    val timestamp: String,
    val reactions: List<String> = emptyList(),
    val mine: Boolean = false,
    val hasMention: Boolean = false,
)
