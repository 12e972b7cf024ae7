/*
 * Parameterless callback singleton; invoking it leaves all state untouched and returns.
 */
package ru.norvator.app.ui

internal object CreateServerFormCallback : () -> Unit {
    override fun invoke() {
    }
}
