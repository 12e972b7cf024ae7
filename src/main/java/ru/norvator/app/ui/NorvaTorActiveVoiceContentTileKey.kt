/*
 * A key selector that returns each voice tile's own key property.
 */
package ru.norvator.app.ui

internal val NorvaTorActiveVoiceContentTileKey: (VoiceGridTile) -> Any? = { it.key }
