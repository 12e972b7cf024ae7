/*
 * Serves as the cleanup result of a DisposableEffect. On dispose it first unregisters the observer
 * from the owner's lifecycle, then tells the view model the app is no longer visible.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: NorvaTorViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.setAppVisible(false)
    }
}
