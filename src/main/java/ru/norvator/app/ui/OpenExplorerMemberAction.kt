/*
 * Passes the given member string to the view model's openExplorerMember.
 */
package ru.norvator.app.ui

class OpenExplorerMemberAction(
    private val viewModel: NorvaTorViewModel,
) : (String) -> Unit {
    override fun invoke(member: String) {
        viewModel.openExplorerMember(member)
    }
}
