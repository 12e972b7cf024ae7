/*
 * Holds loaded Tenor GIFs and guild stickers together; either list defaults to empty.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorGuildSticker
import ru.norvator.app.core.NorvaTorTenorGif

internal data class ExpressionLoadResult(
    val gifs: List<NorvaTorTenorGif> = emptyList(),
    val stickers: List<NorvaTorGuildSticker> = emptyList(),
)
