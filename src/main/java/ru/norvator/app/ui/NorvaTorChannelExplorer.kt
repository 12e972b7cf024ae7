/*
 * Shows a full-screen explorer for one channel: a header, an optional query field, section chips,
 * filters, an optional error card and a body that changes with the explorer state. Everything it
 * draws comes from `state.explorer` and `state.voiceMembers`. Every user action goes out through
 * the callbacks, so the caller owns search, paging, section and filter changes. Only two pieces of
 * state are local: whether the voice-invite dialog is open, and which attachment of a message is
 * being previewed. `NorvaTorExplorerMessage` draws each found message as a card with the author,
 * text, reactions, an unpin action, attachments, stickers and embeds.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.norvator.app.R
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorChannelKind
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageAttachment
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.norvaTorMediaShape
import ru.norvator.app.ui.theme.norvaTorPanelInset

/**
 * A static composition local whose default is a no-op lambda, so reading it without a provider
 * does nothing. Because it is static, changing the provided value recomposes the whole subtree
 * under the provider rather than only the readers.
 */
internal val LocalOpenChannelExplorer = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Does not change the explorer state itself; each control calls one of these callbacks. While
 * `explorer.busy` is true, the More and Search buttons and the section chips are disabled.
 */
@Composable
internal fun NorvaTorChannelExplorer(
    state: NorvaTorUiState,
    channel: NorvaTorChannel,
    onDismiss: () -> Unit,
    onSection: (NorvaTorExplorerSection) -> Unit,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    onMore: () -> Unit,
    onScope: (Boolean) -> Unit,
    onMediaKind: (String) -> Unit,
    onMember: (String) -> Unit
) {
    val explorer = state.explorer
    val scheme = MaterialTheme.colorScheme
    val tokens = LocalNorvaTorStyleTokens.current
    val pad = norvaTorPanelInset(16.dp)
    // Keyed by `channel.id`, so opening the explorer for another channel starts with the invite
    // dialog closed. It is read through `.value` because it is not a delegated property.
    val inviteOpen = remember(channel.id) { mutableStateOf(false) }
    // Members is always available; the other sections only for text-based channels.
    val sections = NorvaTorExplorerSection.entries.filter { section -> section == NorvaTorExplorerSection.Members || channel.isTextBased() }

    // Covers the screen. `onDismiss` is reached both from here and from the header close button.
    NorvaTorFullscreenDialog(onDismiss = onDismiss) {
        // With retro style tokens the panel uses the surface colour; otherwise it uses the
        // background colour.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("faithful-channel-explorer"),
            color = if (tokens.retro) scheme.surface else scheme.background
        ) {
            Column(Modifier.fillMaxSize()) {
                // Only this header row uses the `norvaTorPanelInset` padding; the rows below use a
                // fixed 16dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pad, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    NorvaTorCloseButton(onClose = onDismiss)
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp)
                    ) {
                        // The channel name gets a leading "#" and is cut to one line with an
                        // ellipsis.
                        Text(
                            text = "#${channel.name}",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = stringResource(R.string.explorer_title),
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurfaceVariant,
                            maxLines = 1
                        )
                    }
                    // The same `openExplorerAllowed()` check also decides whether the query field
                    // below is shown. The Search button on the next line is shown either way.
                    if (channel.openExplorerAllowed()) {
                        OutlinedButton(onClick = onMore, enabled = !explorer.busy) { Text(stringResource(R.string.common_more)) }
                    }
                    FilledTonalButton(onClick = onSearch, enabled = !explorer.busy) { Text(stringResource(R.string.common_search)) }
                }

                if (channel.openExplorerAllowed()) {
                    // The field shows `explorer.query` and sends each edit to `onQuery`; the
                    // search itself runs only through `onSearch`.
                    OutlinedTextField(
                        value = explorer.query,
                        onValueChange = onQuery,
                        label = { Text(stringResource(R.string.explorer_search_label)) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                    )
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A chip is selected when it matches `explorer.section`. Only sections that
                    // passed the filter above get a chip.
                    sections.forEach { section ->
                        FilterChip(
                            selected = explorer.section == section,
                            onClick = { onSection(section) },
                            label = { Text(section.title()) },
                            enabled = !explorer.busy
                        )
                    }
                }

                NorvaTorExplorerFilters(explorer, onScope, onMediaKind, Modifier.padding(horizontal = 16.dp))

                // The error card sits above the body without replacing it, so results and an error
                // can show at the same time.
                explorer.error?.let { message ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = scheme.error),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                    ) {
                        Text(
                            text = message,
                            color = scheme.onError,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }

                // `weight(1f)` gives the body all the height left under the header, the chips, the
                // filters and any error card.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Branch order matters. A busy state with no items wins even in the Members
                    // section. For example, with section Members, busy true and items empty, the
                    // placeholder shows even when `voiceMembers` has entries. The Members branch
                    // never reads `explorer.items`.
                    when {
                        explorer.busy && explorer.items.isEmpty() -> Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) { NorvaTorBrandedPlaceholder() }
                        explorer.section == NorvaTorExplorerSection.Members -> LazyColumn(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxSize()
                        ) {
                            item {
                                // Opens the local invite dialog. It is enabled only when the
                                // channel kind reports itself as a voice channel.
                                OutlinedButton(
                                    onClick = { inviteOpen.value = true },
                                    enabled = channel.kind.isVoiceChannel(),
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text(stringResource(R.string.explorer_invite)) }
                            }
                            if (state.voiceMembers.isEmpty()) {
                                item { Text(stringResource(R.string.explorer_members_empty), color = scheme.onSurfaceVariant) }
                            } else {
                                // Keyed by member id. Lazy list keys must be unique, so two
                                // members with the same id would make the list fail.
                                items(state.voiceMembers, key = { it.id }) { member -> NorvaTorVoiceMemberCompact(member) }
                            }
                        }
                        explorer.items.isEmpty() -> Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // A query that is empty or only whitespace counts as blank and shows
                            // the plain empty text; any other query shows the no-matches text.
                            Text(
                                text = if (explorer.query.isBlank()) {
                                    stringResource(R.string.explorer_empty)
                                } else {
                                    stringResource(R.string.explorer_no_matches)
                                },
                                color = scheme.onSurfaceVariant
                            )
                        }
                        else -> LazyColumn(
                            state = explorer.listState,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // Keyed by message id, so ids must be unique within `explorer.items`.
                            // In a `Dm` channel the channel name is passed as null, so the card
                            // header shows only the timestamp.
                            items(explorer.items, key = { it.id }) { item ->
                                NorvaTorExplorerMessage(
                                    message = item,
                                    channelName = channel.takeUnless { it.kind == NorvaTorChannelKind.Dm }?.name,
                                    onMember = onMember
                                )
                            }
                            // This last item is always present but shows text only while
                            // `loadingMore` is true, so the loading line appears after the final
                            // message.
                            item {
                                if (explorer.loadingMore) {
                                    Text(
                                        text = stringResource(R.string.explorer_loading_more),
                                        color = scheme.onSurfaceVariant,
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Composed after the full-screen dialog, so the invite dialog opens over it. Its dismiss only
    // closes the invite and leaves the explorer open.
    if (inviteOpen.value) {
        NorvaTorVoiceInvite(channel.id, channel.guildId, l10n("Пригласить в канал"), onDismiss = { inviteOpen.value = false })
    }
}

@Composable
internal fun NorvaTorExplorerMessage(
    message: NorvaTorMessage,
    channelName: String?,
    onMember: (String) -> Unit
) {
    // Keyed by `message.id`, so a reused item slot that shows another message starts with no
    // preview open.
    var previewAttachment by remember(message.id) { mutableStateOf<NorvaTorMessageAttachment?>(null) }
    // The viewer opens when an image, an audio details button or a file button sets
    // `previewAttachment`; dismissing it sets the value back to null.
    previewAttachment?.let { attachment -> NorvaTorMediaViewer(attachment = attachment, onDismiss = { previewAttachment = null }) }
    Surface(
        shape = norvaTorMediaShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The whole author row is clickable and passes the author id to `onMember`.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onMember(message.author.id) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                MobileAvatar(
                    url = message.author.avatarUrl,
                    name = message.author.displayName,
                    modifier = Modifier.size(36.dp)
                )
                Column(Modifier.weight(1f)) {
                    Text(message.author.displayName, fontWeight = FontWeight.SemiBold)
                    // Joins the parts that are not null with " · ". For example, channel "general"
                    // and timestamp "12:00" give "# general · 12:00"; a null channel name gives
                    // just "12:00".
                    Text(
                        text = listOfNotNull(channelName?.let { "# $it" }, message.timestamp).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (message.content.isNotBlank()) NorvaTorMessageText(message.content)
            if (message.reactionDetails.isNotEmpty()) NorvaTorReactionChips(message)
            // Only pinned messages get this button, which toggles the Pinned mode through the
            // shared social actions. It is disabled while the message id is in `busyMessages`, and
            // the click handler checks that set again before acting.
            if (message.pinned) {
                val social = LocalNorvaTorSocialActions.current
                TextButton(
                    enabled = message.id !in social.busyMessages,
                    onClick = { if (message.id in social.busyMessages) Unit else social.onReactionToggle(message, NorvaTorSocialReactionMode.Pinned) }
                ) { Text(stringResource(R.string.common_unpin)) }
            }
            // Each attachment is checked as an image first, then as audio, and anything else
            // becomes a file button. An attachment that passes both checks is drawn as an image.
            message.attachments.forEach { attachment ->
                when {
                    attachment.isImage() -> {
                        // Image height is held between 80dp and 220dp. Tapping the image opens it
                        // in the preview viewer.
                        val imageModifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 80.dp, max = 220.dp)
                            .clickable { previewAttachment = attachment }
                        AsyncImage(
                            model = attachment.url,
                            contentDescription = attachment.filename,
                            imageLoader = rememberNorvaTorImageLoader(),
                            contentScale = ContentScale.Fit,
                            modifier = imageModifier
                        )
                    }
                    // Audio shows the inline voice card plus a separate button that opens the same
                    // attachment in the preview viewer.
                    attachment.isAudio() -> {
                        NorvaTorVoiceAttachmentCard(attachment = attachment, modifier = Modifier.fillMaxWidth())
                        TextButton(onClick = { previewAttachment = attachment }) {
                            Text(stringResource(R.string.explorer_audio_details))
                        }
                    }
                    else -> TextButton(onClick = { previewAttachment = attachment }) {
                        Text("📎 ${attachment.filename}")
                    }
                }
            }
            // Each sticker is drawn at a fixed 140dp square with `ContentScale.Fit`, so its aspect
            // ratio is kept inside that box.
            message.stickers.forEach { sticker ->
                AsyncImage(
                    model = sticker.url,
                    contentDescription = sticker.name,
                    imageLoader = rememberNorvaTorImageLoader(),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(140.dp)
                )
            }
            // Title, description and URL are shown only when present. The image uses `imageUrl`
            // when set and falls back to `thumbnailUrl`; when both are set, only `imageUrl` shows.
            message.embeds.forEach { embed ->
                embed.title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                embed.description?.let { NorvaTorMessageText(it) }
                embed.url?.let { NorvaTorMessageText(it) }
                (embed.imageUrl ?: embed.thumbnailUrl)?.let { imageUrl ->
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = embed.title,
                        imageLoader = rememberNorvaTorImageLoader(),
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 200.dp)
                    )
                }
            }
            // Only content, attachments, embeds and stickers are checked. A message with nothing
            // but reactions or a pin still shows this fallback line.
            if (message.content.isBlank() && message.attachments.isEmpty() && message.embeds.isEmpty() && message.stickers.isEmpty()) {
                Text(tr("Событие в канале"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
