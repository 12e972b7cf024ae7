/*
 * Shows a dialog for an incoming share: the pending draft's text and files, a choice between
 * direct messages and one of the user's servers, and that choice's text channels. The draft comes
 * from the `NorvaTorIncomingShare.draft` flow, and the dialog renders nothing while that flow is
 * null. Choosing a channel hands its id and `onPrepared` to `NorvaTorIncomingShare.prepare`.
 * Direct-message channels come from the UI state, while a server's channels are fetched through
 * `NorvaTorApi` with the stored session token. The selection, channel list and error are all keyed
 * to the draft's id, so a new share starts over on direct messages.
 */
package ru.norvator.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.core.NorvaTorPendingAttachment
import ru.norvator.app.core.NorvaTorIncomingShare
import ru.norvator.app.core.NorvaTorSessionStore

@Composable
fun NorvaTorIncomingShareSheet(
    state: NorvaTorUiState,
    onPrepared: () -> Unit
) {
    val context = LocalContext.current
    val draft by NorvaTorIncomingShare.draft.collectAsState()
    // With no draft in the flow, the composable returns before any state or effect is created.
    val current = draft ?: return
    // A draft that does not belong to the current session is dismissed, once per draft id because
    // the effect is keyed on it, and the dialog stays hidden.
    if (!NorvaTorIncomingShare.isCurrentSession(context)) {
        LaunchedEffect(current.id) {
            NorvaTorIncomingShare.dismiss(context)
        }
        return
    }
    // This is not keyed to the draft, so one client serves every draft for as long as this
    // composable stays in the composition.
    val api = remember { NorvaTorApi() }
    var selectedGuildId by remember(current.id) { mutableStateOf<String?>(null) }
    var channels by remember(current.id) { mutableStateOf<List<NorvaTorChannel>>(emptyList()) }
    var loadingChannels by remember(current.id) { mutableStateOf(false) }
    var sendError by remember(current.id) { mutableStateOf<String?>(null) }

    // Rebinds the draft whenever a new draft arrives or the signed-in user's id changes.
    LaunchedEffect(current.id, state.currentUser?.id) {
        NorvaTorIncomingShare.bindSession(context)
    }

    // Reruns whenever the selection or the draft changes, and clears the previous load error
    // first.
    LaunchedEffect(selectedGuildId, current.id) {
        sendError = null
        val guildId = selectedGuildId
        if (guildId == null) {
            // A null selection means direct messages, so the list comes from the state with no
            // network call.
            channels = state.dmChannels.filter { it.isTextBased }
            loadingChannels = false
            return@LaunchedEffect
        }
        // With no stored token the effect ends early, and `channels` keeps its previous value.
        val token = NorvaTorSessionStore(context).readToken() ?: return@LaunchedEffect
        loadingChannels = true
        try {
            // Category entries are filtered out, leaving only text-based channels that can be
            // chosen.
            channels = api.fetchGuildChannels(token, guildId)
                .filter { it.isTextBased && !it.isCategory }
        } catch (error: Exception) {
            // If the user picks another server mid-fetch, the effect is cancelled; that
            // cancellation must propagate rather than appear as a load error.
            if (error is CancellationException) throw error
            channels = emptyList()
            // An exception without a message falls back to a generic text.
            sendError = error.message ?: l10n("Не удалось загрузить каналы.")
        } finally {
            // The `finally` clears the flag on success, failure and cancellation alike.
            loadingChannels = false
        }
    }

    // Dismissing and the only button both drop the draft; nothing is sent from here, because a
    // channel tap only prepares the draft.
    AlertDialog(
        onDismissRequest = { NorvaTorIncomingShare.dismiss(context) },
        confirmButton = {
            TextButton(onClick = { NorvaTorIncomingShare.dismiss(context) }) {
                Text(tr("Отмена"))
            }
        },
        title = { Text(tr("Поделиться")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(tr("Сначала подготовим черновик. Отправку подтвердите в чате."))
                // Blank text is hidden, and long text is cut to three lines.
                if (current.text.isNotBlank()) {
                    Text(
                        text = current.text,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (current.files.isNotEmpty()) {
                    // Names are joined with ", ". A 1,500-byte file shows as 2 KB, since (1500 +
                    // 1023) / 1024 = 2 rounds up. A 3,000,000-byte file shows as 2 MB, since
                    // 3,000,000 / 1,048,576 truncates to 2.
                    Text(
                        text = current.files.joinToString { sharedFileLabel(it) },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The bar covers both the draft's own preparation and the channel fetch.
                if (current.loading || loadingChannels) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // The draft's own error takes precedence over the channel loading error
                (current.error ?: sendError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The pickers stay hidden until the draft has finished loading without an error.
                if (!current.loading && current.error == null) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            // Tapping this sets the selection to null, which reruns the effect
                            // above with the direct-message list.
                            NorvaTorAvatar(
                                label = "DM",
                                trailing = tr("Личные"),
                                accent = false,
                                onClick = { selectedGuildId = null },
                                modifier = Modifier.width(76.dp)
                            )
                        }
                        // Each server shows its initials and at most the first eight characters of
                        // its name; "Blue Sky Club" gives "BS" and "Blue Sky".
                        items(state.guilds) { guild ->
                            NorvaTorAvatar(
                                label = guild.initials,
                                trailing = guild.name.take(8),
                                accent = false,
                                onClick = { selectedGuildId = guild.id },
                                modifier = Modifier.width(76.dp)
                            )
                        }
                    }
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 300.dp)
                    ) {
                        // The loading message wins over the empty message, so an empty list is not
                        // reported as "no channels" while a fetch is still running.
                        if (loadingChannels) {
                            item { Text(tr("Загрузка каналов...")) }
                        } else if (channels.isEmpty()) {
                            item { Text(tr("Каналы не найдены.")) }
                        } else {
                            // Only server channels that are not voice channels are accented;
                            // direct-message channels have no `guildId` and are never accented.
                            items(channels) { channel ->
                                NorvaTorAction(
                                    label = channelListTitle(channel),
                                    accent = !channel.isVoice && channel.guildId != null,
                                    onClick = {
                                        NorvaTorIncomingShare.prepare(
                                            context,
                                            channel.id,
                                            onPrepared
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/** A round mark with a short label and a caption under it, as the share sheet's server choice. */
@Composable
internal fun NorvaTorAvatar(label: String, trailing: String, accent: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole column, both the mark and its caption, responds to taps.
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(
            Modifier.size(48.dp),
            shape = CircleShape,
            color = if (accent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Box(contentAlignment = Alignment.Center) { Text(label, style = MaterialTheme.typography.labelLarge) }
        }
        Text(trailing, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** One choice in the share sheet's channel list. */
@Composable
internal fun NorvaTorAction(label: String, accent: Boolean, onClick: () -> Unit) {
    // The test tag is built from the label, so two channels with the same title get the same tag.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("share-target-$label")) {
        Text(label, color = if (accent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
    }
}

/** A shared file as the sheet lists it: its name and size. */
internal fun sharedFileLabel(file: NorvaTorPendingAttachment): String =
    if (file.size >= 1024 * 1024) "${file.name} (${file.size / (1024 * 1024)} MB)" else "${file.name} (${(file.size + 1023) / 1024} KB)"

/** A channel as the share sheet lists it: "#name" for a server's, the partners' names for a conversation. */
internal fun channelListTitle(channel: NorvaTorChannel): String =
    (if (channel.guildId != null) "#" else "") + channel.title(null)

/** Up to two first letters of the server's name, as its mark where there is no icon. */
internal val NorvaTorGuild.initials: String
    get() = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
