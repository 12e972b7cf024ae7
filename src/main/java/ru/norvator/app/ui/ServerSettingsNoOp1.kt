/*
 * Zero-argument callback that does nothing when invoked.
 */
package ru.norvator.app.ui

private object ServerSettingsNoOp1 : () -> Unit {
    override fun invoke() = Unit
}
