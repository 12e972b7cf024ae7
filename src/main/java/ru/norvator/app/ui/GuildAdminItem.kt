package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import org.json.JSONObject

internal class GuildAdminItem(
    private val error: MutableState<String?>,
    private val edit: MutableState<GuildEdit?>,
    private val busy: MutableState<Boolean>,
) : (LazyItemScope, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C142@8767L77,142@8733L143:NorvaTorGuildAdminUi.kt#6rji89")
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1803796205,
                changed,
                -1,
                "ru.norvator.app.ui.NorvaTorGuildAdminDialog.<anonymous>.<anonymous>.<anonymous> (NorvaTorGuildAdminUi.kt:142)"
            )
        }
        val enabled = !busy.value
        // Remembered so the click handler stays the same across recompositions
        composer.startReplaceGroup(-1619214278)
        sourceInformation(composer, "CC(remember):NorvaTorGuildAdminUi.kt#9igjgp")
        val invalid = composer.changed(error) or composer.changed(edit)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = object : () -> Unit {
                override fun invoke() {
                    error.value = null
                    edit.value = GuildEdit.Role(JSONObject().put("permissions", "0"))
                }
            }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        Button(
            onClick as () -> Unit,
            null,
            enabled,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$NorvaTorGuildAdminUiKt`.INSTANCE.`getLambda_9$app_release`(),
            composer,
            805306368,
            506
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
