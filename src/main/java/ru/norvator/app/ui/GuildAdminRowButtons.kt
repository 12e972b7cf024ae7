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

internal class GuildAdminRowButtons(
    private val snapshot: NorvaTorGuildAdminSnapshot,
    private val busy: MutableState<Boolean>,
    private val channel: JSONObject,
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
    private val api: NorvaTorApi,
    private val confirm: MutableState<GuildConfirmation?>,
) : (RowScope, Composer, Int) -> Unit {

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C135@8175L403:NorvaTorGuildAdminUi.kt#6rji89")
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1179713467,
                changed,
                -1,
                "ru.norvator.app.ui.NorvaTorGuildAdminDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NorvaTorGuildAdminUi.kt:133)"
            )
        }
        composer.startReplaceGroup(421060274)
        sourceInformation(composer, "133@7822L117")
        if (snapshot.can(4)) {
            TextButton(
                RoleCreateAction(channel, error, edit),
                null,
                !busy.value,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NorvaTorGuildAdminUiKt`.INSTANCE.`getLambda_6$app_release`(),
                composer,
                805306368,
                506
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(421065637)
        sourceInformation(composer, "134@7990L135")
        if (snapshot.can(28)) {
            TextButton(
                RoleEditAction(channel, error, edit),
                null,
                !busy.value,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NorvaTorGuildAdminUiKt`.INSTANCE.`getLambda_7$app_release`(),
                composer,
                805306368,
                506
            )
        }
        composer.endReplaceGroup()
        if (snapshot.can(4)) {
            TextButton(
                GuildDeleteAction(channel, api, confirm),
                null,
                !busy.value,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NorvaTorGuildAdminUiKt`.INSTANCE.`getLambda_8$app_release`(),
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
