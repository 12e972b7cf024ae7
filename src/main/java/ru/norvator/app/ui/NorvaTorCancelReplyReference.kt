/*
 * A no-argument callback that calls cancelReply on the receiver, cast to NorvaTorViewModel on
 * every invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NorvaTorCancelReplyReference(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as NorvaTorViewModel).cancelReply()
    }
}
