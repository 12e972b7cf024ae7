/*
 * Opens a channel's explorer from a search button and supplies the lazy-list pieces the explorer
 * content draws: section chips, the search placeholder and clear button, and the results. The
 * explorer's data comes from the view model's UI state, and every change goes back through view
 * model actions, so these functions render that state and forward events. Members are filtered
 * locally by the query. Messages arrive as pages, and a "more" item asks the view model for the
 * next one.
 */
package ru.norvator.app.ui

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGuildMember
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageAttachment
import ru.norvator.app.norvaTorViewModel
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.NorvaTorStyleTokens
import ru.norvator.app.ui.theme.norvaTorPanelInset

/**
 * The open channel's explorer button; the explorer (ChannelExplorerContent) opens over the app and
 * loads its section.
 */
@Composable
internal fun NorvaTorChannelExplorerButton(state: NorvaTorUiState, channel: NorvaTorChannel) {
    val viewModel = (LocalContext.current.applicationContext as Application).norvaTorViewModel
    // Both flags are keyed on the channel id, so switching channels closes the explorer and its
    // invite dialog.
    var open by remember(channel.id) { mutableStateOf(false) }
    val inviteVisible = remember(channel.id) { mutableStateOf(false) }
    val onSearch = remember(viewModel) { LoadExplorerDefaultAction(viewModel) }
    // The button starts a default load in the same click that opens the explorer, so results are
    // loading as it appears.
    IconButton(onClick = { open = true; onSearch() }, modifier = Modifier.testTag("explorer-open")) {
        Icon(Icons.Default.Search, contentDescription = l10n("Поиск и страницы"))
    }
    if (!open) return
    // Members is always there; the other sections only in text-based channels.
    val sections = NorvaTorExplorerSection.entries.filter { it == NorvaTorExplorerSection.Members || channel.isTextBased }
    NorvaTorFullscreenDialog(onDismissRequest = { open = false }) {
        Surface(Modifier.fillMaxSize().testTag("channel-explorer")) {
            ChannelExplorerContent(
                channel = channel,
                explorer = state.explorer,
                uiState = state,
                style = LocalNorvaTorStyleTokens.current,
                colors = MaterialTheme.colorScheme,
                sections = sections,
                inset = norvaTorPanelInset(16.dp),
                inviteVisible = inviteVisible,
                onDismiss = { open = false },
                onSearch = onSearch,
                onMember = remember(viewModel) { OpenExplorerMemberAction(viewModel) },
                onMore = remember(viewModel) { LoadExplorerRefreshAction(viewModel) },
                onSection = remember(viewModel) { SelectExplorerSectionAction(viewModel) },
                onQuery = remember(viewModel) { UpdateExplorerQueryAction(viewModel) },
                onMediaKind = remember(viewModel) { SetExplorerMediaKindAction(viewModel) },
                onScope = remember(viewModel) { SetExplorerGuildScopeAction(viewModel) },
            )
        }
        // Drawn inside the dialog content, so the invite appears over the explorer; its callback
        // closes it again.
        if (inviteVisible.value) NorvaTorVoiceInvite(channel.id, channel.guildId, l10n("Пригласить в канал")) { inviteVisible.value = false }
    }
}

internal fun LazyListScope.sectionChips(
    sections: List<NorvaTorExplorerSection>,
    explorer: NorvaTorExplorerState,
    onSection: (NorvaTorExplorerSection) -> Unit,
) {
    // Chips are keyed by the section name, and a chip is selected when the explorer's current
    // section equals it.
    items(sections, key = { it.name }) { section ->
        FilterChip(
            selected = explorer.section == section,
            onClick = { onSection(section) },
            label = { Text(section.label) },
            modifier = Modifier.testTag("explorer-section-${section.name}"),
        )
    }
}

@Composable
internal fun SearchFieldPlaceholder(explorer: NorvaTorExplorerState) {
    Text(l10n(if (explorer.section == NorvaTorExplorerSection.Members) "Найти участника" else "Найти сообщения"))
}

/** Clears a typed query and searches again. */
@Composable
internal fun SearchFieldTrailing(explorer: NorvaTorExplorerState, onSearch: () -> Unit, onQuery: (String) -> Unit) {
    // With an empty query there is no button. Clearing sets the query to empty before searching,
    // so the new search runs with no query.
    if (explorer.query.isEmpty()) return
    IconButton(onClick = { onQuery(""); onSearch() }) { Icon(Icons.Rounded.Close, contentDescription = l10n("Очистить")) }
}

/**
 * The explorer's results: the indexing notice, the members (filtered by the query) or the
 * messages of the section, then "more" while the server has further pages.
 */
internal fun LazyListScope.explorerItems(
    explorer: NorvaTorExplorerState,
    colors: ColorScheme,
    onSearch: () -> Unit,
    onMember: (String) -> Unit,
    uiState: NorvaTorUiState,
    style: NorvaTorStyleTokens,
    onMore: () -> Unit,
) {
    // The error and the indexing notice come before the results in both sections.
    explorer.error?.let { error -> item(key = "error") { Text(error, color = colors.error) } }
    // The lifted item classes are called inside the item: passed as its content, the composable
    // function type they stand for has no bridge at run time.
    if (explorer.indexing) item(key = "indexing") { ExplorerSearchItem(colors, explorer, onSearch).invoke(this) }
    if (explorer.section == NorvaTorExplorerSection.Members) {
        // Rows show, and the search matches, the name the members are sorted by.
        val members = explorer.members.filter { explorer.query.isBlank() || it.shownName.contains(explorer.query.trim(), ignoreCase = true) }
        item(key = "count") { ExplorerMemberCountItem(explorer, colors).invoke(this) }
        items(
            count = members.size,
            key = ItemKeyAt({ (it as NorvaTorGuildMember).user.id }, members),
            contentType = ItemContentTypeAt(NullContentType, members),
        ) { index ->
            val user = members[index].user
            Text(
                members[index].shownName,
                Modifier.fillMaxWidth().clickable { onMember(user.id) }.padding(vertical = 8.dp).testTag("explorer-member-${user.id}"),
            )
        }
        // The members section ends here, so it never shows the empty notice or the "more" button.
        return
    }
    // The empty notice appears only when nothing is loading, indexing or failing. Its text depends
    // on whether a query was typed.
    if (explorer.messages.isEmpty() && !explorer.loading && !explorer.indexing && explorer.error == null) {
        item(key = "empty") { Text(l10n(if (explorer.query.isBlank()) "Здесь пока пусто" else "Ничего не найдено"), color = colors.onSurfaceVariant) }
    }
    items(
        count = explorer.messages.size,
        key = ItemKeyLookup({ (this as NorvaTorMessage).id }, explorer.messages),
        contentType = ContentTypeLookup(NullContentType, explorer.messages),
    ) { index ->
        val message = explorer.messages[index]
        Column(Modifier.fillMaxWidth().testTag("explorer-message-${message.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                listOf(uiState.knownUsers[message.author.id]?.displayName ?: message.author.displayName, message.timestamp.take(10)).joinToString(" · "),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { onMember(message.author.id) },
            )
            if (message.content.isNotBlank()) NorvaTorRichText(message.content)
            // Each message tracks its own opened attachment, keyed on the message id; the viewer
            // stays up while it is non-null.
            var opened by remember(message.id) { mutableStateOf<NorvaTorMessageAttachment?>(null) }
            message.attachments.forEach { attachment -> TextButton(onClick = { opened = attachment }) { NorvaTorExplorerAttachmentContent(attachment) } }
            opened?.let { NorvaTorMediaViewer(it) { opened = null } }
        }
    }
    if (explorer.hasMore) {
        item(key = "more") {
            // Disabled while loading, so a second page request cannot start while one is still
            // loading.
            OutlinedButton(onClick = onMore, enabled = !explorer.loading, modifier = Modifier.fillMaxWidth()) { Text(l10n("Ещё")) }
        }
    }
}
