package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import org.json.JSONObject

import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.deleteGuildRole

internal class GuildRoleRow(
    private val snapshot: NorvaTorGuildAdminSnapshot,
    private val role: JSONObject,
    private val guildId: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
    private val api: NorvaTorApi,
    private val confirm: MutableState<GuildConfirmation?>
) : (RowScope, Composer, Int) -> Unit {

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C146@9423L373:NorvaTorGuildAdminUi.kt#6rji89")
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1883961286,
                changed,
                -1,
                "ru.norvator.app.ui.NorvaTorGuildAdminDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NorvaTorGuildAdminUi.kt:145)"
            )
        }
        composer.startReplaceGroup(421104535)
        sourceInformation(composer, "145@9216L111")
        if (snapshot.canEditRole(role)) {
            TextButton(
                object : () -> Unit {
                    override fun invoke() {
                        error.value = null
                        edit.value = GuildEdit.Role(role)
                    }
                },
                null,
                !busy.value,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NorvaTorGuildAdminUiKt`.INSTANCE.`getLambda_10$app_release`(),
                composer,
                805306368,
                506
            )
        }
        composer.endReplaceGroup()
        // The role whose id equals the guild id cannot be deleted
        if (snapshot.canEditRole(role) && role.getString("id") != guildId) {
            TextButton(
                object : () -> Unit {
                    override fun invoke() {
                        confirm.value = GuildConfirmation(
                            l10n("Удалить роль?"),
                            l10nf(
                                "Роль «%1\$s» будет удалена у всех участников.",
                                role.optString("name")
                            ),
                            onConfirm = { api.deleteGuildRole(it, guildId, role.getString("id")) }
                        )
                    }
                },
                null,
                !busy.value,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NorvaTorGuildAdminUiKt`.INSTANCE.`getLambda_11$app_release`(),
                composer,
                805306368,
                506
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
