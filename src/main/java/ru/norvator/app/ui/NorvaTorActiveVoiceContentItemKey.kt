/*
 * Turns a per-tile key function into an index-based one by passing it items[i].
 */
package ru.norvator.app.ui

internal class NorvaTorActiveVoiceContentItemKey(
    private val key: (VoiceGridTile) -> Any?,
    private val items: List<VoiceGridTile>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
        key(items[i])
}
