/*
 * Sorts guild members alphabetically by shown name, ignoring letter case.
 */
package ru.norvator.app.ui

import java.util.Locale

import ru.norvator.app.core.NorvaTorGuildMember

internal class NorvaTorViewModelLoadExplorerComparator : Comparator<NorvaTorGuildMember> {
    /**
     * The root locale keeps the order the same whatever the device language.
     */
    override fun compare(first: NorvaTorGuildMember, second: NorvaTorGuildMember): Int =
        compareValues(
            first.shownName.lowercase(Locale.ROOT),
            second.shownName.lowercase(Locale.ROOT),
        )
}
