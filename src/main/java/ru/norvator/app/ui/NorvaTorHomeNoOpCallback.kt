/*
 * A no-argument callback whose invocation does nothing and returns Unit.
 */
package ru.norvator.app.ui

internal object NorvaTorHomeNoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
