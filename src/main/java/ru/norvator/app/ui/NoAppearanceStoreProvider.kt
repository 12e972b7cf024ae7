/*
 * A provider function that always returns no appearance store.
 */
package ru.norvator.app.ui

private object NoAppearanceStoreProvider : () -> NorvaTorAppearanceStore? {
    override fun invoke(): NorvaTorAppearanceStore? = null
}
