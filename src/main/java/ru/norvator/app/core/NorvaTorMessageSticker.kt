/*
 * Holds a sticker's id, name and url, all required non-null strings.
 */
package ru.norvator.app.core

data class NorvaTorMessageSticker(
    val id: String,
    val name: String,
    val url: String,
)
