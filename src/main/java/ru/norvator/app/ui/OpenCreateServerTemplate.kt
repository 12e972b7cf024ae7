/*
 * Click callback that navigates to CreateServerTemplate without reading or changing app state.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class OpenCreateServerTemplate(private val onNavigate: (DiscoruScreen) -> Unit) : () -> Unit {
    override fun invoke() {
        onNavigate(DiscoruScreen.CreateServerTemplate)
    }
}
