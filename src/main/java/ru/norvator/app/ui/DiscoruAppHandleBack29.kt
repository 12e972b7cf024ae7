/*
 * Function object that forwards each call to the state's handleBack.
 */
package ru.norvator.app.ui

internal class DiscoruAppHandleBack29(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() { state.handleBack() }
}
