/*
 * A no-argument action that selects the Gif tab through the callback.
 */
package ru.norvator.app.ui

internal class GifTabSelect(
    private val onTabSelected: (NorvaTorExpressionTab) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTabSelected(NorvaTorExpressionTab.Gif)
    }
}
