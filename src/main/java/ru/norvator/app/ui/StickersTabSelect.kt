/*
 * A no-argument action that selects the Stickers tab through the callback.
 */
package ru.norvator.app.ui

internal class StickersTabSelect(
    private val onTabSelected: (NorvaTorExpressionTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTabSelected(NorvaTorExpressionTab.Stickers)
    }
}
