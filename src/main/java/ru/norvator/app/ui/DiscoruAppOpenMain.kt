/*
 * Function object that calls openMain on the state with no tab argument.
 */
package ru.norvator.app.ui

internal class DiscoruAppOpenMain(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() { state.openMain() }
}
