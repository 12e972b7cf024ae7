/*
 * A key function that uses a GIF's id as its lazy-list item key.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorTenorGif

internal object TenorGifKey : (NorvaTorTenorGif) -> String {
    override fun invoke(gif: NorvaTorTenorGif): String {
        return gif.id
    }
}
