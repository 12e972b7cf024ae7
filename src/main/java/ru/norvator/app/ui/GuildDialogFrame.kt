/*
 * Provides small read and write helpers for the Compose state behind a guild dialog, plus a shared
 * frame that lays out such a dialog. The state covers a guild id, a pending wallpaper change, a
 * busy flag, draft text and a confirm flag. clearWallpaperDraft combines these helpers to discard
 * a wallpaper draft and its preview file. GuildDialogFrame wraps caller content in a fullscreen
 * dialog with a header row, a scrolling body and an optional error line. Its busy flag blocks
 * every way of closing the dialog that the frame wires up.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorGuildWallpaperChange
import ru.norvator.app.ui.theme.norvaTorPanelShape

/**
 * Each accessor only reads or assigns value, so any write recomposes the composables that read
 * that state.
 */
private fun readGuildId(state: MutableState<Long>): Long = state.value

internal fun readWallpaperChange(state: MutableState<NorvaTorGuildWallpaperChange?>): NorvaTorGuildWallpaperChange? =
    state.value

internal fun writeWallpaperChange(
    state: MutableState<NorvaTorGuildWallpaperChange?>,
    value: NorvaTorGuildWallpaperChange?,
) {
    state.value = value
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraftText(state: MutableState<String?>): String? = state.value

internal fun writeDraftText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readConfirmFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeConfirmFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Deletes the pending preview file and resets the wallpaper draft.
internal fun clearWallpaperDraft(
    changeState: MutableState<NorvaTorGuildWallpaperChange?>,
    previewTextState: MutableState<String?>,
) {
    // The preview file is deleted before the change is set to null, because the file reference is
    // lost once the state is cleared. When no change is pending, nothing is deleted.
    readWallpaperChange(changeState)?.previewFile?.delete()
    writeWallpaperChange(changeState, null)
    writeDraftText(previewTextState, null)
}

/**
 * Caller content runs in a ColumnScope inside the scrolling body, so it can use column modifiers
 * such as weight or align.
 */
@Composable
internal fun GuildDialogFrame(
    title: String,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dismissal is ignored while an operation is in progress.
    val dismiss = remember(busy, onDismiss) {
        {
            // remember is keyed on busy and onDismiss, so the lambda is rebuilt when either
            // changes and this check always sees the current busy value.
            if (!busy) {
                onDismiss()
            }
        }
    }
    // The same guarded lambda serves both the dialog's dismiss request and the close button, so
    // both obey the busy rule.
    NorvaTorFullscreenDialog(
        onDismissRequest = dismiss,
    ) {
        // The surface takes 96% of the available height, then insets by 8dp, which gives the inner
        // column a bounded height for the weighted body.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.96f)
                .padding(8.dp),
            shape = norvaTorPanelShape(28.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NorvaTorCloseActionButton(onClick = dismiss)
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This spacer mirrors the close button's width so SpaceBetween keeps the title
                    // near the centre of the row.
                    Spacer(modifier = Modifier.width(48.dp))
                }
                Spacer(modifier = Modifier.height(8.dp))
                // weight(1f) gives the body all height left after the header and error line, so
                // long content scrolls while both stay visible.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content,
                )
                // The error sits below the scroll area and shows only when error is non-null.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun NorvaTorCloseActionButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Rounded.Close, contentDescription = l10n("Закрыть"))
    }
}
