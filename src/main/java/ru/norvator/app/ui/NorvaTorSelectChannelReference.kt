/*
 * Sends the channel string to NorvaTorViewModel.selectChannel; a receiver that is not a
 * NorvaTorViewModel throws ClassCastException on invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorSelectChannelReference(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(channel: String) {
        (receiver as NorvaTorViewModel).selectChannel(channel)
    }
}
