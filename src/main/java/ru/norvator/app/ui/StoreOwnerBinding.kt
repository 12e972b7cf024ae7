/*
 * Disposal result for a Compose effect; when the effect leaves, it unbinds the store's owner.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.DisposableEffectResult

private class StoreOwnerBinding(
    private val store: NorvaTorAppearanceStore,
) : DisposableEffectResult {
    override fun dispose() {
        store.bindOwner(null)
    }
}
