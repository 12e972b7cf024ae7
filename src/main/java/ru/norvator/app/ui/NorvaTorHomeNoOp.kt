/*
 * Empty no-argument callback; invoking it changes nothing and returns Unit.
 */
package ru.norvator.app.ui

private object NorvaTorHomeNoOp : () -> Unit {
    override fun invoke() = Unit
}
