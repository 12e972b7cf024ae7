/*
 * Calls login on the receiver, cast to NorvaTorViewModel when invoked.
 */
package ru.norvator.app.ui

internal class NorvaTorLoginReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).login()
    }
}
