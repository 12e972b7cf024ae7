/*
 * Singleton placeholder callback whose invoke has no effect at all.
 */
package ru.norvator.app.ui

internal object ThreadScreenNoOpThird : () -> Unit {
    override fun invoke() = Unit
}
