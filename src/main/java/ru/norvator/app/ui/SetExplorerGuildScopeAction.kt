/*
 * Passes the Boolean guild scope flag straight to the view model's setExplorerGuildScope.
 */
package ru.norvator.app.ui

class SetExplorerGuildScopeAction(
    private val viewModel: NorvaTorViewModel,
) : (Boolean) -> Unit {
    override fun invoke(guildScope: Boolean) {
        viewModel.setExplorerGuildScope(guildScope)
    }
}
