/*
 * Shows a modal dialog for choosing a notification level for a guild or channel. It reads
 * readiness and the stored level from NorvaTorNotificationPreferences and saves the choice through
 * NorvaTorApi. Both reads are recomputed whenever the preferences revision changes. A local pick
 * overrides the stored level. The session token is captured once, and the store's current token
 * must still match before saving. Success dismisses the dialog, and failure shows an error and
 * re-enables the controls.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorNotificationLevel
import ru.norvator.app.core.NorvaTorNotificationPreferences
import ru.norvator.app.core.NorvaTorSessionStore
import java.util.concurrent.CancellationException

@Composable
fun NorvaTorNotificationSettingsDialog(
    guildId: String?,
    channelId: String?,
    title: String,
    currentUserId: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { NorvaTorSessionStore(context) }
    // Read once and remembered, so later comparisons with store.readToken() detect a session that
    // changed after the dialog opened.
    val token = remember { store.readToken() }
    val scope = rememberCoroutineScope()
    val api = remember { NorvaTorApi() }
    val snapshotRevision by NorvaTorNotificationPreferences.revision.collectAsState()
    // Keyed on the revision so a dialog opened before preferences arrive leaves the loading state
    // when a new revision is emitted.
    val loaded = remember(snapshotRevision) { NorvaTorNotificationPreferences.isReady(token) }
    // Null means the user has not clicked a level yet, so the stored level is shown instead.
    var selected by remember { mutableStateOf<NorvaTorNotificationLevel?>(null) }
    // The stored level is shown until the first click, and once the user picks a level, later
    // revisions no longer change what is displayed.
    val displayedLevel =
        selected ?: remember(snapshotRevision) {
            NorvaTorNotificationPreferences.selected(token, guildId, channelId)
        }
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Close the dialog once the user is gone or the session has changed.
    LaunchedEffect(currentUserId) {
        // Runs on first composition and whenever currentUserId changes, closing the dialog when
        // the user is null or the token differs from the captured one.
        if (currentUserId == null || token != store.readToken()) {
            onDismiss()
        }
    }

    // Outside taps and back presses are ignored while saving, so the dialog stays open until the
    // save finishes.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text(tr("Уведомления")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title)
                if (!loaded || isSaving) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (!loaded) {
                    Text(tr("Получаем настройки с сервера…"))
                }
                errorMessage?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
                NorvaTorNotificationLevel.entries.forEach { level ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Clicking only updates the local selection, and nothing is sent until
                        // Save is pressed.
                        RadioButton(
                            selected = displayedLevel == level,
                            onClick = { selected = level },
                            enabled = loaded && !isSaving,
                        )
                        Text(tr(level.label))
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = loaded && !isSaving,
                onClick = {
                    if (token == null || token != store.readToken()) {
                        // A missing or replaced token closes the dialog without writing anything.
                        onDismiss()
                        return@Button
                    }
                    isSaving = true
                    errorMessage = null
                    scope.launch {
                        try {
                            // Sends displayedLevel, which is either the user's pick or the stored
                            // level, together with a check that the session token still matches.
                            NorvaTorNotificationPreferences.save(
                                api,
                                token,
                                guildId,
                                channelId,
                                displayedLevel,
                                { token == store.readToken() },
                            )
                            onDismiss()
                        } catch (cancellation: CancellationException) {
                            // Rethrown so that cancellation of the composition's scope is not
                            // shown as a save error.
                            throw cancellation
                        } catch (error: Exception) {
                            // Falls back to a generic text when the exception carries no message.
                            errorMessage =
                                error.message ?: l10n("Не удалось сохранить настройки.")
                        } finally {
                            // Cleared in finally so the controls are re-enabled after a failure;
                            // on success the dialog has already been dismissed.
                            isSaving = false
                        }
                    }
                },
                modifier = Modifier.testTag("notification-settings-save"),
            ) { Text(tr("Сохранить")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text(tr("Отмена")) }
        },
    )
}
