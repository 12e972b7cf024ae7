/*
 * Runs removeCustomWallpaper in a coroutine launched on the given scope, so invoke returns without
 * waiting.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NorvaTorAppearanceRemoveCustom(
    private val scope: CoroutineScope,
    private val store: NorvaTorAppearanceStore,
) : () -> Unit {
    override fun invoke() {
        scope.launch { store.removeCustomWallpaper() }
    }
}
