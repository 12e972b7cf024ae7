/*
 * Shows a guild's shared chat wallpaper and, for members who may manage it, lets them pick,
 * preview, save, discard or remove one. A pick starts in the choose button, which records the
 * current target in pickerTargetState and opens the system content picker. The result callback
 * accepts the uri only for that same target and only while idle, then launches
 * GuildWallpaperPicker, which fills the draft, error and progress holders. The save, cancel,
 * remove and confirm handlers are built from the same MutableState objects rather than their
 * values, so each one reads and writes the live state. Saving goes through onSave, which receives
 * the change together with a callback.
 */
package ru.norvator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.core.NorvaTorGuildWallpaperChange
import ru.norvator.app.core.NorvaTorGuildWallpaperImages
import ru.norvator.app.ui.theme.norvaTorPanelShape

/**
 * busy comes from the caller and disables every action here; canManage decides whether any
 * controls appear at all.
 */
@Composable
internal fun GuildWallpaperSection(
    guild: NorvaTorGuild,
    canManage: Boolean,
    target: Long,
    busy: Boolean,
    onSave: (NorvaTorGuildWallpaperChange, () -> Unit) -> Unit,
) {
    // The context is read during composition and handed to the preparation job together with the
    // picked uri.
    val context = LocalContext.current
    // Jobs launched in this scope are cancelled when the section leaves composition, so an
    // unfinished image preparation does not outlive the screen.
    val scope = rememberCoroutineScope()
    // The picker callback outlives recompositions, so it reads the latest target through this
    // rather than the value from the composition that registered it.
    val currentTargetState = rememberUpdatedState(target)
    // The picker callback compares its recorded target against this delegate, which always returns
    // the newest value of target.
    val currentTarget by currentTargetState
    // Not keyed by target. It records which target the picker was opened for, so a result can be
    // matched against the target that is current when it arrives.
    val pickerTargetState = remember { mutableStateOf<Long?>(null) }
    // Delegate for reading and writing the recorded target; the launch helper receives the holder
    // itself.
    var pickerTarget by pickerTargetState
    // Keyed by target, so switching to another guild drops the draft, the progress flag and the
    // error. Dropping the draft also deletes its preview file through the effect below.
    val draftState = remember(target) { mutableStateOf<NorvaTorGuildWallpaperChange?>(null) }
    // The holders are kept as State objects because the helper handlers and the picker job take
    // them as parameters; the var delegates below are only for reading them here.
    val preparingState = remember(target) { mutableStateOf(false) }
    val imageErrorState = remember(target) { mutableStateOf<String?>(null) }
    val removeConfirmationState = remember(target) { mutableStateOf(false) }
    var draft by draftState
    var preparing by preparingState
    var imageError by imageErrorState
    var removeConfirmation by removeConfirmationState

    // Deletes the local preview copy once the draft is replaced or the section leaves composition.
    DisposableEffect(draft?.previewFile) {
        // Captured when the effect starts, so onDispose deletes the file of the draft being
        // replaced, not the new one.
        WallpaperPreviewCleanup(draft?.previewFile)
    }

    // GetContent returns a null uri when the user backs out of the picker. That case only clears
    // the recorded target.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val requestedTarget = pickerTarget
        // Cleared before the checks, so a stale value can never let a later result through.
        pickerTarget = null
        // Results for another guild or arriving while a change is running are ignored.
        if (uri != null && requestedTarget == currentTarget && canManage && !busy && !preparing) {
            // Both flags are set synchronously, before the coroutine starts, so the buttons turn
            // disabled at once and a second result is rejected by the !preparing check.
            preparing = true
            imageError = null
            scope.launch {
                // The job receives holders created for requestedTarget. If target changes during
                // preparation, remember(target) replaces them, so the job's later writes go to
                // holders this section no longer reads.
                GuildWallpaperPicker(context, uri, requestedTarget, currentTargetState, draftState, imageErrorState, preparingState).invoke()
            }
        }
    }

    // Panel wrapping the whole section. The test tags on it and on the controls below let UI tests
    // find each part.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .testTag("guild-wallpaper-section"),
        shape = norvaTorPanelShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = l10n("\u0424\u043e\u043d \u0447\u0430\u0442\u043e\u0432 \u0441\u0435\u0440\u0432\u0435\u0440\u0430"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = l10n("\u041e\u0431\u0449\u0438\u0439 \u0444\u043e\u043d \u0432\u0438\u0434\u0435\u043d \u0432\u0441\u0435\u043c \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0430\u043c \u0432\u043e \u0432\u0441\u0435\u0445 \u0447\u0430\u0442\u0430\u0445 \u0441\u0435\u0440\u0432\u0435\u0440\u0430. \u0412 \u043b\u0438\u0447\u043d\u043e\u0439 \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0435 \u0444\u043e\u043d \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f \u043f\u0440\u0435\u0436\u043d\u0438\u043c."),
                style = MaterialTheme.typography.bodySmall,
            )
            // A picked but unsaved draft is shown instead of the saved wallpaper. The model is
            // typed Any? because it is either the local file or the URL.
            val preview: Any? = draft?.previewFile ?: guild.wallpaperUrl
            // Preview is null only when there is neither a draft nor a saved wallpaper URL. In
            // that case a placeholder line is shown and no image is loaded.
            if (preview != null) {
                // Loaded through Coil with the app's shared image loader. The image is cropped to
                // fill a 180 dp band, so its aspect ratio does not change the layout height.
                AsyncImage(
                    model = preview,
                    contentDescription = l10n("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043e\u0431\u0449\u0435\u0433\u043e \u0444\u043e\u043d\u0430 \u0447\u0430\u0442\u043e\u0432"),
                    imageLoader = rememberNorvaTorImageLoader(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(norvaTorPanelShape(14.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .testTag("guild-wallpaper-preview"),
                    contentScale = ContentScale.Crop,
                )
                // The caption depends only on whether a draft exists, matching which source the
                // preview above is using.
                Text(
                    text = l10n(
                        if (draft != null)
                            "\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043e \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0438 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e."
                        else
                            "\u0412 \u0447\u0430\u0442\u0430\u0445 \u043f\u043e\u043a\u0430\u0437\u0430\u043d \u043e\u0431\u0449\u0438\u0439 \u0444\u043e\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430."
                    ),
                    style = MaterialTheme.typography.labelMedium,
                )
            } else {
                Text(
                    text = l10n("\u041e\u0431\u0449\u0435\u0433\u043e \u0444\u043e\u043d\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442."),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Without manage rights the section shows the preview and a single explanatory line,
            // with none of the buttons below.
            if (canManage) {
                Text(
                    text = l10n("\u0420\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u043c\u044b\u0435 \u0433\u0430\u0431\u0430\u0440\u0438\u0442\u044b \u2014 \u043e\u0442 960 \u00d7 540 \u043f\u0438\u043a\u0441\u0435\u043b\u0435\u0439. \u0420\u0430\u0437\u043c\u0435\u0440 \u2014 \u0434\u043e 10 \u041c\u0411. \u0424\u043e\u0440\u043c\u0430\u0442\u044b: JPEG, PNG, WebP \u0438\u043b\u0438 GIF."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Visible from the moment a picked uri is accepted until the picker job clears
                // preparingState.
                if (preparing) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("guild-wallpaper-preparing"),
                    )
                }
                // The error holder is written by the picker job and by the save and clear
                // handlers, which receive imageErrorState.
                imageError?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.testTag("guild-wallpaper-error"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The target is recorded before launching, so the result is tied to the guild
                // shown at the moment of the click.
                OutlinedButton(
                    onClick = WallpaperPickerLaunch(target, picker, pickerTargetState),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("guild-wallpaper-choose"),
                    enabled = !busy && !preparing,
                    ) {
                    // The label comes from a helper that reads the guild and the draft holder. It
                    // is invoked with this RowScope as its receiver.
                    GuildWallpaperButtonLabel(guild, draftState)(this)
                }
                // Save and discard exist only while a draft is pending. Without a draft there is
                // nothing to send or discard.
                if (draft != null) {
                    // The save handler receives the draft holder, onSave and the error holder, so
                    // what it sends is read from the draft at click time.
                    Button(
                        onClick = GuildWallpaperSaveClick(draftState, onSave, imageErrorState),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("guild-wallpaper-save"),
                        enabled = !busy && !preparing,
                    ) {
                        Text(l10n("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0444\u043e\u043d"))
                    }
                    // Discarding the draft changes the key of the cleanup effect above, so the
                    // discarded preview file is deleted through its onDispose.
                    TextButton(
                        onClick = GuildWallpaperClearClick(draftState, imageErrorState),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("guild-wallpaper-cancel"),
                        enabled = !busy && !preparing,
                    ) {
                        Text(l10n("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0444\u043e\u043d"))
                    }
                }
                // Removal is offered only when a wallpaper is saved, judged by its hash. A pending
                // draft alone does not enable it.
                if (guild.wallpaperHash != null) {
                    // This button only raises the confirmation flag. The removal itself is sent
                    // from the dialog below.
                    TextButton(
                        onClick = GuildWallpaperRemoveRequest(removeConfirmationState),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("guild-wallpaper-remove"),
                        enabled = !busy && !preparing,
                    ) {
                        Text(l10n("\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u0441\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u044b\u0439 \u0444\u043e\u043d"))
                    }
                }
            } else {
                Text(
                    text = l10n("\u0414\u043b\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0444\u043e\u043d\u0430 \u043d\u0443\u0436\u043d\u043e \u043f\u0440\u0430\u0432\u043e \u00ab\u0418\u0437\u043c\u0435\u043d\u044f\u0442\u044c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0435\u0440\u0432\u0435\u0440\u0430\u00bb."),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog is placed outside the Surface, so it is composed even when the section's panel
    // content would otherwise hide it.
    if (removeConfirmation) {
        // Tapping outside or pressing back does nothing while busy, so the dialog stays open while
        // a request is running.
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    removeConfirmation = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = GuildWallpaperSaveConfirm(onSave, draftState, imageErrorState, removeConfirmationState),
                    modifier = Modifier.testTag("guild-wallpaper-confirm-remove"),
                    enabled = !busy && !preparing,
                ) {
                    // The confirm handler sends its change through the same onSave used for drafts
                    // and is also given the draft, error and confirmation holders.
                    Text(l10n("\u0412\u0435\u0440\u043d\u0443\u0442\u044c"))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = GuildWallpaperDismissConfirm(removeConfirmationState),
                    enabled = !busy,
                ) {
                    // Cancelling only clears the confirmation flag. The draft and error state are
                    // left untouched.
                    Text(l10n("\u041e\u0442\u043c\u0435\u043d\u0430"))
                }
            },
            title = {
                Text(l10n("\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u0441\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u044b\u0439 \u0444\u043e\u043d?"))
            },
            text = {
                Text(l10n("\u041e\u0431\u0449\u0438\u0439 \u0444\u043e\u043d \u0431\u0443\u0434\u0435\u0442 \u0443\u0434\u0430\u043b\u0451\u043d \u0432\u043e \u0432\u0441\u0435\u0445 \u0447\u0430\u0442\u0430\u0445 \u0441\u0435\u0440\u0432\u0435\u0440\u0430."))
            },
        )
    }
}
