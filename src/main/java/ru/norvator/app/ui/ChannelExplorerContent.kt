/*
 * Lays out the channel explorer screen as one full-height column. From top to bottom it shows a
 * header with back, title, scope subtitle and search; the channel topic; an invite toggle; section
 * chips; controls that depend on the section; a loading bar; and a scrolling result list. The
 * function keeps no state of its own: everything it shows comes from explorer, uiState and
 * channel. User actions go back to the caller through the callbacks, except the invite button,
 * which flips the shared inviteVisible state itself.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.ui.theme.NorvaTorStyleTokens
import ru.norvator.app.ui.theme.norvaTorControlShape
import ru.norvator.app.ui.theme.norvaTorPanelChrome

/**
 * sections decides which chips appear. inset is the horizontal padding shared by the invite
 * button, chip row, query field and list, so these stay aligned.
 */
@Composable
internal fun ChannelExplorerContent(
    channel: NorvaTorChannel,
    explorer: NorvaTorExplorerState,
    uiState: NorvaTorUiState,
    style: NorvaTorStyleTokens,
    colors: ColorScheme,
    sections: List<NorvaTorExplorerSection>,
    inset: Dp,
    inviteVisible: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onSearch: () -> Unit,
    onMember: (String) -> Unit,
    onMore: () -> Unit,
    onSection: (NorvaTorExplorerSection) -> Unit,
    onQuery: (String) -> Unit,
    onMediaKind: (String) -> Unit,
    onScope: (Boolean) -> Unit,
) {
    // The list below takes weight(1f) of this column's height, so the header and filter controls
    // stay fixed while only the list scrolls.
    Column(Modifier.fillMaxSize()) {
        // Шапка: назад, title + subtitle, кнопка поиска
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (style.retro) Modifier.background(style.palette.panel) else Modifier)
                .norvaTorPanelChrome()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The test tag gives UI tests a stable way to find the back button, which hands
            // control to onDismiss.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("faithful-explorer-back"),
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, l10n("Назад")) }
            // weight(1f) gives the title column all the row width left after the two icon buttons.
            // This pushes search to the far end and lets long titles hit maxLines and ellipsize
            // instead of squeezing the buttons.
            Column(Modifier.weight(1f)) {
                // The title is worked out from the channel plus the current user's id. When
                // uiState has no current user, null is passed.
                Text(
                    channel.title(uiState.currentUser?.id),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle follows explorer.wholeGuild, the same flag the whole-server
                // checkbox below shows, so ticking that box changes this label too.
                Text(
                    tr(
                        if (explorer.wholeGuild) {
                            l10n("Весь сервер")
                        } else {
                            l10n("Обзор канала")
                        }
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
            // Search is disabled while explorer.loading is true, so it cannot be fired again while
            // results are still loading.
            IconButton(
                onClick = onSearch,
                enabled = !explorer.loading,
            ) { Icon(Icons.Default.Search, l10n("Поиск и страницы")) }
        }
        // topic под шапкой
        channel.topic?.takeIf { it.isNotBlank() }?.let { topic ->
            Text(
                topic,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // кнопка приглашения, ниже шапки
        if (channel.guildId != null && (channel.isTextBased || channel.isVoice)) {
            // The button appears only for channels with a guildId that are text-based or voice.
            // Each click flips inviteVisible, so a second click hides what the first one showed.
            // Classic style keeps the default button shape.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth().padding(horizontal = inset),
                onClick = { inviteVisible.value = !inviteVisible.value },
                shape = if (style.classic) ButtonDefaults.shape else norvaTorControlShape(),
            ) { Text("⟐") }
        }
        // секции-чипы
        LazyRow(
            contentPadding = PaddingValues(horizontal = inset),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { sectionChips(sections, explorer, onSection) }
        // строка поиска
        if (explorer.section == NorvaTorExplorerSection.Search ||
            explorer.section == NorvaTorExplorerSection.Members
        ) {
            // Search and Members share this one field. Every keystroke goes to onQuery, while the
            // keyboard's search action calls onSearch. The placeholder and trailing content are
            // built from explorer.
            OutlinedTextField(
                value = explorer.query,
                onValueChange = onQuery,
                placeholder = { SearchFieldPlaceholder(explorer) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { SearchFieldTrailing(explorer, onSearch, onQuery) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                modifier = Modifier.fillMaxWidth().padding(horizontal = inset, vertical = 8.dp),
                shape = norvaTorControlShape(18.dp),
            )
        }
        // The whole-server option appears only in the Search section and only when the channel has
        // a guildId.
        if (explorer.section == NorvaTorExplorerSection.Search && channel.guildId != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The box shows explorer.wholeGuild, and each toggle passes the new value to
                // onScope.
                Checkbox(explorer.wholeGuild, onScope)
                Text(tr("Искать во всём сервере"), style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (explorer.section == NorvaTorExplorerSection.Media) {
            // One chip is drawn for each of the three media kinds.
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The keys "image", "video" and "sound" are what onMediaKind receives. A chip
                // shows as selected only when explorer.mediaKind equals its key exactly, so any
                // other value leaves all three unselected.
                listOf("image" to l10n("Фото"), "video" to l10n("Видео"), "sound" to l10n("Аудио")).forEach { (kind, label) ->
                    FilterChip(
                        explorer.mediaKind == kind,
                        { onMediaKind(kind) },
                        { Text(label) },
                        shape = norvaTorControlShape(8.dp),
                    )
                }
            }
        }
        // список скроллится внутри
        if (explorer.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives the list whatever height is left after the fixed controls and any
        // progress bar.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(inset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // explorerItems builds the list rows from explorer. It gets onSearch, onMember and
            // onMore, so actions inside the rows go back through the same callbacks.
            explorerItems(explorer, colors, onSearch, onMember, uiState, style, onMore)
        }
    }
}
