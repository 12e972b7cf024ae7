/*
 * Renders an update download state as either a dialog or a tappable badge, choosing the title,
 * icon, body text and buttons from state.phase. The phase "idle" renders nothing, and any phase
 * other than "ready" or "failed" is treated as a download in progress. The only local state is the
 * minimized flag. The caller raises reveal, and the composable answers through onRevealHandled so
 * the caller can reset it. Minimizing never calls out, while Install, Retry and Close forward to
 * the caller's callbacks.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norvator.app.updates.UpdateDownloadState

/**
 * Показывает фоновое обновление как отдельный модальный прогресс-экран.
 * Окно можно свернуть: компактный бейдж остаётся поверх основного интерфейса.
 */
@Composable
fun NorvaTorUpdateDownloadUi(
    state: UpdateDownloadState,
    reveal: Boolean,
    canRetry: Boolean,
    onRevealHandled: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onClear: () -> Unit,
) {
    // The flag is keyed on phase and versionName, so a move from downloading to ready, or a new
    // version, resets it to false and reopens the dialog. rememberSaveable keeps it across
    // configuration changes.
    var minimized by rememberSaveable(state.phase, state.versionName) { mutableStateOf(false) }
    // Re-runs whenever reveal or phase changes; in the idle phase a reveal request is left
    // unhandled, so the caller keeps it until something can be shown.
    LaunchedEffect(reveal, state.phase) { if (reveal && state.phase != "idle") { minimized = false; onRevealHandled() } }
    // The early return comes after both hooks, so they are called the same way in every phase.
    if (state.phase == "idle") return
    val ready = state.phase == "ready"
    val failed = state.phase == "failed"
    // An unrecognised phase string falls through to the download title and icon.
    val title = when {
        ready -> l10n("Обновление можно установить")
        failed -> l10n("Не удалось обновить")
        else -> l10n("Идёт загрузка обновления")
    }
    val icon = when {
        ready -> Icons.Rounded.SystemUpdate
        failed -> Icons.Rounded.ErrorOutline
        else -> Icons.Rounded.CloudDownload
    }
    if (minimized) {
        Box(Modifier.fillMaxSize().statusBarsPadding().padding(12.dp), contentAlignment = Alignment.TopCenter) {
            Surface(
                onClick = { minimized = false },
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                shadowElevation = 6.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(title.tr(), fontWeight = FontWeight.SemiBold)
                    // The percentage appears only while downloading and only once a value is
                    // known; ready and failed badges show just the icon and title.
                    if (!ready && !failed && state.progress != null) Text("${state.progress}%", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        return
    }

    // Dismissing by tapping outside or pressing back minimizes instead of clearing, so the state
    // survives and the badge takes over.
    AlertDialog(
        onDismissRequest = { minimized = true },
        icon = { Icon(icon, null, tint = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) },
        title = { Text(title.tr()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                if (state.versionName.isNotBlank()) Text("NorvaTor ${state.versionName}", fontWeight = FontWeight.SemiBold)
                when {
                    // A non-null state.message replaces the default text in both the ready and
                    // failed phases.
                    ready -> Text(state.message?.tr() ?: l10n("Обновление проверено и готово к установке. Android попросит подтвердить установку.").tr())
                    failed -> Text(state.message?.tr() ?: l10n("Повторите попытку после проверки соединения.").tr())
                    else -> {
                        Text("Сверните окно, если хотите продолжить работу в приложении.".tr())
                        val progress = state.progress
                        // A null progress draws an indeterminate bar.
                        if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                        else {
                            // The bar value is clamped to 0..100 and then scaled, so 42 draws 0.42
                            // and 150 draws a full bar. The label below still shows the raw value,
                            // for example "150%".
                            LinearProgressIndicator(progress = progress.coerceIn(0, 100) / 100f, modifier = Modifier.fillMaxWidth())
                            Text("$progress%", style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        },
        confirmButton = {
            when {
                ready -> Button(onClick = onInstall) { Text(l10n("Установить".tr())) }
                // When the state is failed and canRetry is false, no confirm button is drawn,
                // leaving Close as the only action.
                failed && canRetry -> Button(onClick = onRetry) { Text(l10n("Повторить".tr())) }
                !failed -> TextButton(onClick = { minimized = true }) { Text(l10n("Свернуть".tr())) }
            }
        },
        dismissButton = {
            when {
                // Close calls onClear, the only way out of the failed state here apart from Retry,
                // whereas Later in the ready state only minimizes.
                failed -> TextButton(onClick = onClear) { Text(l10n("Закрыть".tr())) }
                ready -> TextButton(onClick = { minimized = true }) { Text(l10n("Позже".tr())) }
            }
        },
    )
}
