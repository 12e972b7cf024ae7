/*
 * Function object that opens the main view on the Servers tab.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.MainTab

internal class DiscoruAppOpenServers(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() { state.openMain(MainTab.Servers) }
}
