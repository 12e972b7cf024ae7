/*
 * Adapts a per-tile content-type function to the index form that the lazy grid calls, by looking
 * up items[i].
 */
package ru.norvator.app.ui

internal class NorvaTorActiveVoiceContentItemContentType(
    private val contentType: (VoiceGridTile) -> Any?,
    private val items: List<VoiceGridTile>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
        contentType(items[i])
}
