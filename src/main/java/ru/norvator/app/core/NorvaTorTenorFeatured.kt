/*
 * Holds the GIF list of one featured Tenor result.
 */
package ru.norvator.app.core

data class NorvaTorTenorFeatured(
    val gifs: List<NorvaTorTenorGif>,
)
