/*
 * A no-argument callback that does nothing when invoked.
 */
package ru.norvator.app.ui

internal object NorvaTorHomeNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
