/*
 * A shared, stateless no-argument callback that has no effect when invoked.
 */
package ru.norvator.app.ui

private object NorvaTorVoiceControlsSheetNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
