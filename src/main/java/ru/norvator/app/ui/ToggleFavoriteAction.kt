/*
 * Click handler bound to one channel; invoking it asks the favorites actions to toggle that
 * channel.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

private class ToggleFavoriteAction(
    private val favoriteActions: NorvaTorFavoriteActions,
    private val channel: NorvaTorChannel,
) : () -> Unit {
    override fun invoke() {
        favoriteActions.toggle(channel)
    }
}
