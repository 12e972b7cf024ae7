package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Adds a server: guildDialog is "choose" (create or join), "create" (a name) or "join" (an invite
 * code or link); null closes it. guildInput holds the typed name or invite. The dialog closes once a
 * submitted request finishes without an error.
 */
@Composable
internal fun NorvaTorAddGuildDialog(
    guildDialog: MutableState<String?>,
    guildInput: MutableState<String>,
    busy: Boolean,
    error: String?,
    onCreate: (String) -> Unit,
    onJoin: (String) -> Unit,
) {
    val mode = guildDialog.value ?: return
    var submitted by remember { mutableStateOf(false) }
    // A submitted request sets busy at once; once it is no longer busy, the dialog closes unless
    // an error came back. Frames may skip the busy phase of a quick request, so the end is judged
    // by busy and error, not by seeing busy change.
    LaunchedEffect(busy, error, submitted) {
        if (submitted && !busy) {
            submitted = false
            if (error == null) guildDialog.value = null
        }
    }
    val submit = {
        submitted = true
        if (mode == "create") onCreate(guildInput.value) else onJoin(guildInput.value)
    }
    AlertDialog(
        onDismissRequest = { if (!busy) guildDialog.value = null },
        title = {
            Text(
                when (mode) {
                    "create" -> l10n("Новый сервер")
                    "join" -> l10n("Присоединиться к серверу")
                    else -> l10n("Добавить сервер")
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (mode == "choose") {
                    Button({ guildInput.value = ""; guildDialog.value = "create" }, Modifier.fillMaxWidth().testTag("guild-dialog-create")) { Text(l10n("Создать сервер")) }
                    OutlinedButton({ guildInput.value = ""; guildDialog.value = "join" }, Modifier.fillMaxWidth().testTag("guild-dialog-join")) { Text(l10n("Войти по приглашению")) }
                } else {
                    OutlinedTextField(
                        guildInput.value,
                        { guildInput.value = it },
                        Modifier.fillMaxWidth().testTag("guild-dialog-input"),
                        enabled = !busy,
                        singleLine = true,
                        label = { Text(if (mode == "create") l10n("Название сервера") else l10n("Код или ссылка приглашения")) },
                    )
                }
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            if (mode != "choose") {
                Button(submit, Modifier.testTag("guild-dialog-submit"), enabled = !busy && guildInput.value.isNotBlank()) {
                    Text(if (mode == "create") l10n("Создать") else l10n("Присоединиться"))
                }
            }
        },
        dismissButton = {
            TextButton({ guildDialog.value = null }, enabled = !busy) { Text(l10n("Отмена")) }
        },
    )
}
