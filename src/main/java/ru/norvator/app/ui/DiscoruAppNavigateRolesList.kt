/*
 * Function object that navigates the shared state to the RolesList screen on each call.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class DiscoruAppNavigateRolesList(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() { state.navigate(DiscoruScreen.RolesList) }
}
