/*
 * Function object that opens the main view on the Messages tab.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.MainTab

internal class DiscoruAppOpenMessages(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() { state.openMain(MainTab.Messages) }
}
