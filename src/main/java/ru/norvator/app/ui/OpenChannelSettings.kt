/*
 * Click callback that navigates to ChannelSettings without touching shared state.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class OpenChannelSettings(private val onNavigate: (DiscoruScreen) -> Unit) : () -> Unit {
    override fun invoke() {
        onNavigate(DiscoruScreen.ChannelSettings)
    }
}
