/*
 * Nullable-string callback that forwards each color4 value, null included, to the store as
 * Color4Update.
 */
package ru.norvator.app.ui

class Color4Changed(private val store: NorvaTorAppearanceStore) : (String?) -> Unit {
    override fun invoke(value: String?) { store.update(Color4Update(value)) }
}
