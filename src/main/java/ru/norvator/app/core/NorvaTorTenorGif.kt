/*
 * Describes one Tenor GIF by its links and pixel size, with search terms empty by default.
 */
package ru.norvator.app.core

data class NorvaTorTenorGif(
    val id: String,
    val title: String,
    val url: String,
    val src: String,
    val proxySrc: String,
    val width: Int,
    val height: Int,
    val searchTerms: List<String> = emptyList(),
)
