/*
 * Shows a ban confirmation for a guild member on click. It stores a GuildConfirmation with
 * localized text and a MemberBanner action. editor must be non-null by then, or !! throws.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import ru.norvator.app.core.NorvaTorApi

internal class GuildAdminBlockClick(
    private val api: NorvaTorApi,
    private val guildId: String,
    private val editor: GuildEdit?,
    private val confirm: MutableState<GuildConfirmation?>,
) : () -> Unit {
    override fun invoke() {
        setGuildConfirmation(
            confirm, GuildConfirmation(
                l10n("Заблокировать участника?"),
                l10n("Участник будет исключён и не сможет вернуться до разблокировки. Сообщения останутся."),
                action = MemberBanner(api, guildId, editor!!)
            )
        )
    }
}
