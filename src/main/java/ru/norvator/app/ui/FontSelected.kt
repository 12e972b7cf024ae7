/*
 * No-argument click handler bound to one font at construction; each call sends a fresh FontUpdate
 * for that font to the store.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearanceFont

class FontSelected(
    private val store: NorvaTorAppearanceStore,
    private val font: NorvaTorAppearanceFont
) : () -> Unit {
    override fun invoke() {
        store.update(FontUpdate(font))
    }
}
