/*
 * Calls submitTotp on the receiver, cast to NorvaTorViewModel when invoked.
 */
package ru.norvator.app.ui

internal class NorvaTorSubmitTotpReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).submitTotp()
    }
}
