/*
 * Parameterless callback singleton; invoking it has no effect at all.
 */
package ru.norvator.app.ui

internal object ChannelSettingsCallbackOne : () -> Unit {
    override fun invoke() {
    }
}
