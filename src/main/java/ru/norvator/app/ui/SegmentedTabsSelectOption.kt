/*
 * Zero-argument callback that passes its stored option to onSelect.
 */
package ru.norvator.app.ui

private class SegmentedTabsSelectOption(
    private val onSelect: (String) -> Unit,
    private val option: String,
) : () -> Unit {
    override fun invoke() = onSelect(option)
}
