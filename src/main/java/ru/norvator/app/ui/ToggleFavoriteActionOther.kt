/*
 * Holds a channel and its favorites actions, and when invoked asks those actions to toggle the
 * channel.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel

private class ToggleFavoriteActionOther(
    private val favoriteActions: NorvaTorFavoriteActions,
    private val channel: NorvaTorChannel,
) : () -> Unit {
    override fun invoke() {
        favoriteActions.toggle(channel)
    }
}
