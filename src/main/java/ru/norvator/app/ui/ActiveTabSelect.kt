/*
 * A no-argument action that passes its stored tab to the tab callback.
 */
package ru.norvator.app.ui

internal class ActiveTabSelect(
    private val onTabSelected: (NorvaTorExpressionTab) -> Unit,
    private val activeTab: NorvaTorExpressionTab
) : () -> Unit {
    override fun invoke() {
        onTabSelected(activeTab)
    }
}
