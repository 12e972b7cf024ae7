/*
 * No-argument function that calls logout on the held view model.
 */
package ru.norvator.app.ui

internal class LogoutRef(private val receiver: NorvaTorViewModel) : Function0<Unit> {
    override fun invoke() {
        (receiver as NorvaTorViewModel).logout()
    }
}
