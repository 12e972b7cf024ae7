/*
 * Private no-argument callback that calls refreshUpdates(true) on the given view model.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

private class RefreshUpdatesAction(private val viewModel: NorvaTorViewModel) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        viewModel.refreshUpdates(true)
    }
}
