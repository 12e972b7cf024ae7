/*
 * Nullable-string callback that forwards each color3 value, null included, to the store as
 * Color3Update.
 */
package ru.norvator.app.ui

class Color3Changed(private val store: NorvaTorAppearanceStore) : (String?) -> Unit {
    override fun invoke(value: String?) { store.update(Color3Update(value)) }
}
