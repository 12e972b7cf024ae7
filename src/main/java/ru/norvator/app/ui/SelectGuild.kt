package ru.norvator.app.ui

import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapted reference: selectGuild takes two strings; the second keeps its default value.
 */
internal class SelectGuild(viewModel: Any?) : AdaptedFunctionReference(1, viewModel, NorvaTorViewModel::class.java, "selectGuild", "selectGuild(Ljava/lang/String;Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(guildId: String) {
        (this.receiver as NorvaTorViewModel).selectGuild(guildId)
    }
}
