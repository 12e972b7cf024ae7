/*
 * Nullable-string callback that forwards each color2 value, null included, to the store as
 * Color2Update.
 */
package ru.norvator.app.ui

class Color2Changed(private val store: NorvaTorAppearanceStore) : (String?) -> Unit {
    override fun invoke(value: String?) { store.update(Color2Update(value)) }
}
