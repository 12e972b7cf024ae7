/*
 * Zero-argument callback that does nothing when invoked.
 */
package ru.norvator.app.ui

private object ServerSettingsNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
