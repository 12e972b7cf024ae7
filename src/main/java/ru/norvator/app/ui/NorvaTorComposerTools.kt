/*
 * Builds the composer's tool buttons, the strip above the composer, the attachment sheet, the
 * expression picker and the attachment list inside messages. Most callbacks are small reference
 * objects remembered once per viewModel, so recomposition does not replace them. Voice recording
 * starts only through an activity-result permission launcher. Picked files go from a system
 * content picker into viewModel.importAttachments, and that import then drives the progress bar
 * and the chips. The expression picker reads its tab, query, results and loading flags from
 * NorvaTorUiState and writes back only through the viewModel references.
 */
package ru.norvator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageAttachment
import ru.norvator.app.ui.theme.mobileMuted

/**
 * The composer's buttons before its text field: attach files, the expression picker, a voice
 * message (which asks for the microphone first).
 */
@Composable
internal fun NorvaTorComposerTools(state: NorvaTorUiState, viewModel: NorvaTorViewModel) {
    val context = LocalContext.current
    // remember(viewModel) keeps the same callable object across recompositions; a different
    // viewModel builds a new one.
    val onToggleAttachmentSheet = remember(viewModel) { NorvaTorToggleAttachmentSheetReference(viewModel) }
    val onToggleEmojiPicker = remember(viewModel) { NorvaTorToggleEmojiPickerReference(viewModel) }
    // The launcher must be registered during composition. A grant starts recording, and a denial
    // does nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startVoiceRecording()
    }
    // Keyed on the launcher as well, so the action always holds the launcher that is currently
    // registered.
    val onStartVoiceRecording = remember(viewModel, permission) { NorvaTorStartVoiceRecordingAction(context, viewModel, permission) }
    // Disabled while an import is running, so the sheet cannot be reopened mid-import; true asks
    // for the sheet to be shown.
    IconButton(onClick = { onToggleAttachmentSheet(true) }, enabled = !state.importingAttachments, modifier = Modifier.testTag("composer-attach")) {
        Icon(Icons.Rounded.AttachFile, contentDescription = l10n("Прикрепить файл"))
    }
    IconButton(onClick = { onToggleEmojiPicker(true) }, modifier = Modifier.testTag("composer-emoji")) {
        Icon(Icons.Rounded.EmojiEmotions, contentDescription = l10n("Эмодзи, GIF и стикеры"))
    }
    // Disabled during a recording, so this button cannot start a second one.
    IconButton(onClick = onStartVoiceRecording, enabled = !state.voiceRecording.isRecording, modifier = Modifier.testTag("composer-voice")) {
        Icon(Icons.Rounded.Mic, contentDescription = l10n("Голосовое сообщение"))
    }
}

/**
 * Over the composer: the staged attachments, the running voice recording with its lock, cancel
 * and send; and the attachment sheet while it is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NorvaTorComposerExtras(state: NorvaTorUiState, viewModel: NorvaTorViewModel) {
    // The progress bar sits above the chips until the import finishes.
    if (state.importingAttachments) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.attachments.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a chip removes that attachment by id. The test tag uses the name, so two
            // files with the same name share a tag.
            state.attachments.forEach { attachment ->
                InputChip(
                    selected = false,
                    onClick = { viewModel.removeAttachment(attachment.id) },
                    label = { Text(attachment.name, maxLines = 1) },
                    trailingIcon = { Icon(Icons.Rounded.Close, contentDescription = l10n("Убрать")) },
                    modifier = Modifier.testTag("composer-attachment-${attachment.name}"),
                )
            }
        }
    }
    val recording = state.voiceRecording
    if (recording.isRecording) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("voice-recording"), verticalAlignment = Alignment.CenterVertically) {
            // Minutes and zero-padded seconds: 75 seconds gives "● 1:15" and 5 seconds gives "●
            // 0:05".
            Text("● %d:%02d".format(recording.durationSeconds / 60, recording.durationSeconds % 60), color = mobileMuted, modifier = Modifier.weight(1f))
            // This remember sits inside the recording branch, so its value is dropped when the row
            // leaves composition and is rebuilt on the next recording.
            IconButton(onClick = remember(viewModel) { NorvaTorCancelVoiceRecordingReference(viewModel) }, modifier = Modifier.testTag("voice-cancel")) {
                Icon(Icons.Rounded.Close, contentDescription = l10n("Отменить"))
            }
            // The lock button disappears once the recording is locked; cancel and send stay
            // available.
            if (!recording.isLocked) {
                IconButton(onClick = remember(viewModel) { NorvaTorLockVoiceRecordingReference(viewModel) }, modifier = Modifier.testTag("voice-lock")) {
                    Icon(Icons.Rounded.Lock, contentDescription = l10n("Закрепить запись"))
                }
            }
            // Disabled while the recording is being sent, so a second tap cannot send it twice.
            TextButton(onClick = remember(viewModel) { NorvaTorSendVoiceRecordingReference(viewModel) }, enabled = !recording.isSending, modifier = Modifier.testTag("voice-send")) {
                Text(l10n("Отправить"))
            }
        }
    }
    // The sheet is composed only while the state flag is set; closing it goes back through the
    // toggle reference.
    if (state.attachmentSheetVisible) NorvaTorAttachmentSheet(viewModel)
}

/** The attachment sheet: files from the device, picked several at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NorvaTorAttachmentSheet(viewModel: NorvaTorViewModel) {
    val onToggle = remember(viewModel) { NorvaTorToggleAttachmentSheetReference(viewModel) }
    // GetMultipleContents returns the picked uris, which is an empty list when the user backs out,
    // and the list is passed on as is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> viewModel.importAttachments(uris) }
    ModalBottomSheet(onDismissRequest = remember(onToggle) { AttachmentSheetDismissAction(onToggle) }, modifier = Modifier.testTag("attachment-sheet")) {
        SheetAction(label = l10n("Файлы"), icon = Icons.Rounded.AttachFile, onClick = { picker.launch("*/*") })
        Text(l10n("Не более 10 файлов за раз."), color = mobileMuted, modifier = Modifier.padding(16.dp))
    }
}

/**
 * The expression picker, open under the composer: emoji (into the composer, or as a reaction while a message is selected),
 * GIFs and stickers (sent at once), each tab with its search.
 */
@Composable
internal fun NorvaTorExpressionPicker(state: NorvaTorUiState, viewModel: NorvaTorViewModel) {
    val context = LocalContext.current
    val onToggle = remember(viewModel) { NorvaTorToggleEmojiPickerReference(viewModel) }
    val onSetTab = remember(viewModel) { NorvaTorSetExpressionTabReference(viewModel) }
    val onQuery = remember(viewModel) { NorvaTorUpdateExpressionSearchQueryReference(viewModel) }
    // One image loader is shared by the GIF and sticker panels.
    val imageLoader = rememberNorvaTorImageLoader()
    Column(Modifier.fillMaxWidth().testTag("expression-picker")) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = ActiveTabSelect(onSetTab, NorvaTorExpressionTab.Emoji), modifier = Modifier.testTag("expression-tab-emoji")) { Text(l10n("Эмодзи")) }
            TextButton(onClick = GifTabSelect(onSetTab), modifier = Modifier.testTag("expression-tab-gif")) { Text("GIF") }
            TextButton(onClick = StickersTabSelect(onSetTab), modifier = Modifier.testTag("expression-tab-stickers")) { Text(l10n("Стикеры")) }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = remember(onToggle) { EmojiPickerDismissAction(onToggle) }, modifier = Modifier.testTag("expression-close")) { CloseIcon() }
        }
        // A single search field serves every tab. The query lives in state, so switching tabs
        // keeps the typed text.
        OutlinedTextField(
            value = state.expressionSearchQuery,
            onValueChange = onQuery,
            placeholder = { Text(l10n("Поиск")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("expression-search"),
        )
        when (state.expressionTab) {
            NorvaTorExpressionTab.Emoji -> {
                // The catalog is loaded once per context; the search is run again over the loaded
                // groups on every recomposition.
                val groups = remember(context) { NorvaTorEmojiCatalog.load(context) }
                // This is null when no message is selected or when the selected id is no longer
                // among the loaded messages.
                val selected = state.messages.firstOrNull { it.id == state.selectedMessageId }
                // onSelect is not remembered, so each recomposition builds it with the current
                // selection and state.
                val onSelect = EmojiPickerSelection(selected, NorvaTorAddReactionReference(viewModel), NorvaTorUpdateComposerReference(viewModel), state, onToggle)
                // Eight fixed columns in a fixed 272dp height, so the picker does not grow or
                // shrink with the number of results.
                LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxWidth().height(272.dp).padding(horizontal = 8.dp)) {
                    // EmojiGroupsGrid returns a function, which is applied here to the grid's
                    // LazyGridScope.
                    EmojiGroupsGrid(NorvaTorEmojiCatalog.search(groups, state.expressionSearchQuery), onSelect)(this)
                }
            }
            // The GIF and sticker panels receive the same loading and error fields; the tab alone
            // decides which result list is shown.
            NorvaTorExpressionTab.Gif -> GifGridPanel(
                state.expressionGifs, state.expressionLoading, state.expressionError, l10n("Ничего не найдено"),
                remember(viewModel) { NorvaTorSendSelectedGifReference(viewModel) }, imageLoader,
            )
            NorvaTorExpressionTab.Stickers -> StickerPanel(
                state.expressionStickers, state.expressionLoading, state.expressionError, l10n("Ничего не найдено"),
                remember(viewModel) { NorvaTorSendSelectedStickerReference(viewModel) }, imageLoader,
            )
        }
    }
}

/** A message's attachments in the timeline; a tap opens one in the media viewer, which can save it. */
@Composable
internal fun NorvaTorMessageAttachments(message: NorvaTorMessage) {
    // Returning early means a message without attachments creates no viewer state.
    if (message.attachments.isEmpty()) return
    // Keyed on the message id, so a different message drawn in this slot starts with nothing
    // opened.
    var opened by remember(message.id) { mutableStateOf<NorvaTorMessageAttachment?>(null) }
    message.attachments.forEach { attachment -> NorvaTorChatAttachment(attachment) { opened = it } }
    // The viewer is composed only while an attachment is open, and dismissing it clears the
    // selection.
    opened?.let { NorvaTorMediaViewer(it) { opened = null } }
}
