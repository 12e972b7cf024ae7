/*
 * A no-argument click action that passes its stored GIF to the selection callback.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorTenorGif

internal class TenorGifClick(
    private val onSelectGif: (NorvaTorTenorGif) -> Unit,
    private val gif: NorvaTorTenorGif
) : () -> Unit {
    override fun invoke() {
        onSelectGif(gif)
    }
}
