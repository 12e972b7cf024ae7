/*
 * Hands raw GIF catalog text and a fixed base URL to the catalog parser.
 */
package ru.norvator.app.core

internal suspend fun loadLocalGifCatalog(raw: String): List<NorvaTorTenorGif> =
  parseLocalGifCatalog(raw, "https://app.example")
