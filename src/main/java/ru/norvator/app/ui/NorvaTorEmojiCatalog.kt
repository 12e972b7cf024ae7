/*
 * Reads the bundled emojis.json asset once, parses it into titled groups and filters those groups
 * by a search query. load caches the parsed list for the whole process, so later calls skip both
 * the asset read and the parsing. parse only reads the group keys listed in groupNames, in that
 * map's order, and search filters whatever list parse returned.
 */
package ru.norvator.app.ui

import android.content.Context
import org.json.JSONObject

object NorvaTorEmojiCatalog {
    @Volatile private var cached: List<NorvaTorEmojiGroup>? = null

    fun load(context: Context): List<NorvaTorEmojiGroup> {
        // Lock-free fast path. The same check is repeated inside the lock so that two first
        // callers don't both read and parse the asset.
        cached?.let { return it }
        return synchronized(this) {
            cached?.let { return it }
            val raw = context.assets.open("emojis.json").bufferedReader().use { it.readText() }
            val parsed = parse(raw)
            cached = parsed
            parsed
        }
    }

    fun parse(raw: String): List<NorvaTorEmojiGroup> {
        val root = JSONObject(raw)
        // A group missing from the JSON, an item that isn't an object, or an item with a blank
        // surrogates string is skipped rather than causing a failure.
        return groupNames.mapNotNull { (key, title) ->
            val arr = root.optJSONArray(key) ?: return@mapNotNull null
            val entries = (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                val symbol = obj.optString("surrogates").takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                val namesArr = obj.optJSONArray("names")
                val names = if (namesArr != null)
                    (0 until namesArr.length()).map { namesArr.optString(it).lowercase() }
                else emptyList()
                NorvaTorEmojiEntry(symbol, names)
            }
            NorvaTorEmojiGroup(key, title, entries)
        }
    }

    /** Filters groups by query. Groups with title match return all entries.
     *  [commonRussianAliases] maps Russian words to emoji names for Russian-language search. */
    fun search(
        groups: List<NorvaTorEmojiGroup>,
        query: String,
    ): List<NorvaTorEmojiGroup> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return groups
        // Collect alias-expanded names for this query
        val expandedNames = commonRussianAliases.entries
            .filter { (key, _) -> key.contains(q) || q.contains(key) }
            .flatMap { it.value }
        return groups.mapNotNull { group ->
            val matched = if (group.title.lowercase().contains(q)) group.entries
            else group.entries.filter { entry ->
                entry.symbol == q ||
                entry.names.any { name ->
                    name.contains(q) ||
                    expandedNames.any { alias -> name.contains(alias) }
                }
            }
            if (matched.isEmpty()) null else group.copy(entries = matched)
        }
    }
}
