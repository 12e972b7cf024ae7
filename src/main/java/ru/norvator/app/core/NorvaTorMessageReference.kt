/*
 * Summarizes a referenced message by its id, author name and text.
 */
package ru.norvator.app.core

data class NorvaTorMessageReference(
    val messageId: String,
    val authorName: String,
    val content: String,
)
