/*
 * Carries a message embed's fields, each nullable, so every reader must handle absent values.
 */
package ru.norvator.app.core

data class NorvaTorMessageEmbed(
    val type: String?,
    val title: String?,
    val description: String?,
    val url: String?,
    val providerName: String?,
    val imageUrl: String?,
    val thumbnailUrl: String?,
    val videoUrl: String?,
)
