/*
 * Nullable-string callback that forwards each color1 value, null included, to the store as
 * Color1Update.
 */
package ru.norvator.app.ui

class Color1Changed(private val store: NorvaTorAppearanceStore) : (String?) -> Unit {
    override fun invoke(value: String?) { store.update(Color1Update(value)) }
}
