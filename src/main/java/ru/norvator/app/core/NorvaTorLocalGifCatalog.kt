/*
 * Turns a JSON GIF catalog into GIF entries and ranks local search results over them.
 * parseLocalGifCatalog strips a leading byte-order mark, keeps only entries whose url is a
 * hex-named .gif under the library path, prefixes the origin, gathers lowercased search terms and
 * orders by descending rank. searchLocalGifs keeps GIFs whose terms contain every query word and
 * sorts them by a title-weighted score.
 */
package ru.norvator.app.core

import org.json.JSONArray
import org.json.JSONObject

private val safeGifPath = Regex("^/web/gif-library/files/(?:[a-f0-9]{40}|[a-f0-9]{64})\\.gif$")

fun parseLocalGifCatalog(raw: String, origin: String): List<NorvaTorTenorGif> {
    val entries = JSONObject(raw.removePrefix("\uFEFF")).optJSONArray("entries") ?: JSONArray()
    // A missing rank counts as 0, and the stable sort keeps catalog order among equal ranks.
    return (0 until entries.length()).mapNotNull { index ->
        val item = entries.optJSONObject(index) ?: return@mapNotNull null
        val path = item.optString("url")
        // Entries failing the pattern are dropped, so only 40- or 64-hex-character names become
        // URLs.
        if (!safeGifPath.matches(path)) return@mapNotNull null
        val title = item.optString("title").ifBlank { "GIF" }
        val tags = buildList {
            add(title.lowercase())
            listOf("tags", "aliases", "emotions", "queryKeys").forEach { name ->
                item.optJSONArray(name)?.let { array ->
                    for (tag in 0 until array.length()) {
                        array.optString(tag).takeIf { it.isNotBlank() }?.let { add(it.lowercase()) }
                    }
                }
            }
        }
        // trimEnd keeps a single slash when origin ends with '/'.
        val url = origin.trimEnd('/') + path
        NorvaTorTenorGif(
            id = item.optString("id").ifBlank { path },
            title = title,
            url = url,
            src = url,
            proxySrc = url,
            width = item.optInt("width", 320).coerceAtLeast(1),
            height = item.optInt("height", 320).coerceAtLeast(1),
            searchTerms = tags
        ) to item.optInt("rank")
    }.sortedByDescending { it.second }.map { it.first }
}

fun searchLocalGifs(gifs: List<NorvaTorTenorGif>, query: String): List<NorvaTorTenorGif> {
    val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
    // A blank query returns the list unchanged.
    if (words.isEmpty()) return gifs
    // Title matches weigh more than exact search-term matches
    fun score(gif: NorvaTorTenorGif): Int {
        val title = gif.title.lowercase()
        // Example: "happy cat" against title "Happy Cat" scores 12 for the prefix plus 8 for the
        // contained word, giving 20.
        return words.sumOf { word ->
            when {
                title == word -> 16
                title.startsWith(word) -> 12
                title.contains(word) -> 8
                gif.searchTerms.contains(word) -> 4
                else -> 1
            }
        }
    }
    // The index tie-break keeps the incoming rank order among equal scores.
    return gifs.withIndex()
        .filter { (_, gif) -> words.all { word -> gif.searchTerms.any { it.contains(word) } } }
        .sortedWith(compareByDescending<IndexedValue<NorvaTorTenorGif>> { score(it.value) }.thenBy { it.index })
        .map { it.value }
}
