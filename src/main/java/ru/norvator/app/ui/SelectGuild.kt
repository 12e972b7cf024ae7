/*
 * Passes a guild id to selectGuild; the receiver is cast to NorvaTorViewModel on invoke.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.AdaptedFunctionReference

internal class SelectGuild(viewModel: Any?) : (String) -> Unit {
    private val receiver: Any? = viewModel
    override fun invoke(guildId: String) {
        (this.receiver as NorvaTorViewModel).selectGuild(guildId)
    }
}
