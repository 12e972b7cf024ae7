/*
 * Renders an unban text button for one banned user inside a row. A click does not unban at once;
 * it stores a GuildConfirmation whose callback unbans this user in guildId.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.adminName
import ru.norvator.app.core.unbanGuildMember

internal class UnbanButtonContent(
    private val busy: MutableState<Boolean>,
    private val user: JSONObject,
    private val api: NorvaTorApi,
    private val guildId: String,
    private val confirm: MutableState<GuildConfirmation?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        // Disabled while busy is true. The message body names the user through adminName, while
        // the user id is read only when the callback runs, so a missing id fails then rather than
        // on click.
        TextButton(
            onClick = {
                confirm.value = GuildConfirmation(l10n("Разблокировать участника?"), l10nf("%1\$s сможет вернуться по приглашению.", *arrayOf(user.adminName()))) { t -> api.unbanGuildMember(t, guildId, user.getString("id")) }
            },
            content = `ComposableSingletons$NorvaTorGuildAdminUiKt`.lambda_16,
            enabled = !busy.value,
        )
    }
}
