/*
 * No-argument callback object; each invocation does nothing and returns Unit.
 */
package ru.norvator.app.ui

internal object ThreadScreenNoOpFourth : () -> Unit {
    override fun invoke() = Unit
}
