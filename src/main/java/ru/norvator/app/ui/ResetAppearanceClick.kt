/*
 * Click handler that passes the single shared ResetAppearance object to the store's update on
 * every call.
 */
package ru.norvator.app.ui

class ResetAppearanceClick(
    private val store: NorvaTorAppearanceStore
) : () -> Unit {
    override fun invoke() {
        store.update(ResetAppearance)
    }
}
