/*
 * Tab callback that navigates to Thread only for the exact label "Threads" and ignores all other
 * labels.
 */
package ru.norvator.app.ui

import ru.norvator.app.data.DiscoruScreen

internal class ThreadsTabSelected(private val onNavigate: (DiscoruScreen) -> Unit) : (String) -> Unit {
    override fun invoke(it: String) {
        // The comparison is case-sensitive, so "threads" does nothing.
        if (it == "Threads") onNavigate(DiscoruScreen.Thread)
    }
}
