/*
 * Function object that navigates the shared state to the RolePermissions screen on each call.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class DiscoruAppNavigateRolePermissions(private val state: DiscoruAppState) : () -> Unit {
    override fun invoke() { state.navigate(DiscoruScreen.RolePermissions) }
}
