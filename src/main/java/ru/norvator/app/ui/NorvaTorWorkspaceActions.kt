/*
 * Renders two channel views: a pane showing a channel's title, topic and a checked web link with
 * an open button, and an overflow menu of channel actions. Both get their collaborators from
 * composition locals, so workspace, mobile and favorite actions must be provided higher in the
 * tree. Without a provider, workspace actions fall back to NorvaTorWorkspaceActionsLocalDefault.
 * Menu and dialog flags are remembered per channel id, so switching channels closes any open menu
 * or dialog. Each menu item closes the menu before it runs its action or raises a dialog flag.
 */
package ru.norvator.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.norvaTorViewModel

/**
 * A static local: when the provided value changes, the whole subtree under the provider
 * recomposes, not just the readers, so it suits actions that rarely change.
 */
val LocalNorvaTorWorkspaceActions = staticCompositionLocalOf<NorvaTorWorkspaceActions> {
    NorvaTorWorkspaceActionsLocalDefault()
}

@Composable
fun NorvaTorLinkChannelPane(channel: NorvaTorChannel, currentUserId: String?) {
    val handler = LocalUriHandler.current
    // Only http(s) links with a non-blank host can be opened; any parse failure counts as invalid.
    val linkUrl = channel.url?.takeIf {
        runCatching {
            val parsed = Uri.parse(it)
            parsed.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !parsed.host.isNullOrBlank()
        }.getOrDefault(false)
    }
    // Keyed by channel id, so an error left from opening one channel's link is cleared when
    // another channel is shown.
    var errorText by remember(channel.id) { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(channel.title(currentUserId), style = MaterialTheme.typography.headlineSmall)
        channel.topic?.let { Text(it, modifier = Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (linkUrl != null) {
            Text(linkUrl, modifier = Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Any exception from the URI handler is caught and shown as the error text below, so a
            // failed open does not escape the click handler.
            Button(onClick = { runCatching { handler.openUri(linkUrl) }.onFailure { errorText = l10n("Не удалось открыть ссылку.") } }) { Text(tr("Открыть ссылку")) }
        } else {
            Text(tr("В канале нет корректной ссылки HTTP или HTTPS."))
        }
        errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun NorvaTorConversationMenu(channel: NorvaTorChannel, currentUserId: String?) {
    val actions = LocalNorvaTorWorkspaceActions.current
    val mobile = LocalNorvaTorMobileActions.current
    // The direct-message partner is the first recipient other than the current user.
    val recipient = channel.recipients.firstOrNull { it.id != currentUserId }
    var open by remember(channel.id) { mutableStateOf(false) }
    var inviteOpen by remember(channel.id) { mutableStateOf(false) }
    var reportOpen by remember(channel.id) { mutableStateOf(false) }
    var notificationsOpen by remember(channel.id) { mutableStateOf(false) }
    // Reaching the view model requires the application context to be an Application; any other
    // context type makes this cast throw.
    val viewModel = (LocalContext.current.applicationContext as Application).norvaTorViewModel
    // Remembered per view model, so the report callback stays the same instance across
    // recompositions until the view model changes.
    val onReportUser = remember(viewModel) { ReportUserRef(viewModel) }
    val favoriteActions = LocalNorvaTorFavoriteActions.current
    // The second argument is true only when the channel has no guild id. The returned ids decide
    // whether the favorite entry below reads as add or remove.
    val favorites = favoriteActions.ids(currentUserId, channel.guildId == null)
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Действия канала") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Profile and report entries need type 1 and a recipient other than the current user.
            // If every recipient is the current user, or there are none, both entries are hidden.
            if (channel.type == 1 && recipient != null) {
                DropdownMenuItem(text = { Text(tr("Посмотреть профиль")) }, onClick = { open = false; mobile.openProfile(recipient) })
                DropdownMenuItem(text = { Text(tr("Пожаловаться")) }, onClick = { open = false; reportOpen = true })
            }
            DropdownMenuItem(text = { Text(tr("Уведомления")) }, onClick = { open = false; notificationsOpen = true })
            DropdownMenuItem(text = { Text(tr(if (channel.id in favorites) "Убрать из избранного" else "Добавить в избранное")) }, onClick = { open = false; favoriteActions.toggle(channel) })
            DropdownMenuItem(text = { Text(tr("Отметить как прочитанное")) }, onClick = { open = false; actions.markChannelRead(channel, currentUserId) })
            // Invites are offered only for guild channels that are text-based or voice.
            if (channel.guildId != null && (channel.isTextBased || channel.isVoice)) {
                DropdownMenuItem(text = { Text(tr("Пригласить в канал")) }, onClick = { open = false; inviteOpen = true })
            }
            // Both entries need the guild id as an argument, so they appear only when it is
            // non-null.
            channel.guildId?.let {
                DropdownMenuItem(text = { Text(tr("Посмотреть участников")) }, onClick = { open = false; actions.openMembers(it) })
                DropdownMenuItem(text = { Text(tr("Настроить канал")) }, onClick = { open = false; actions.openChannelSettings(it) })
            }
            // The manage and dismiss entries appear only for type 3 channels.
            if (channel.type == 3) DropdownMenuItem(text = { Text(tr("Управление группой")) }, onClick = { open = false; actions.manageGroup(channel) }, modifier = Modifier.testTag("manage-group"))
            if (channel.type == 3) DropdownMenuItem(text = { Text(tr("Пропустить всех")) }, onClick = { open = false; actions.dismissPrompts(channel) })
        }
        // The trailing lambda clears the flag, and that removes the invite dialog on dismissal.
        if (inviteOpen) NorvaTorVoiceInvite(channel.id, channel.guildId, l10n("Пригласить в канал")) { inviteOpen = false }
        // The recipient is checked again because the report target and the callback both need its
        // id. The callback passes the chosen category and extra info on with that id.
        if (reportOpen && recipient != null) {
            NorvaTorReportDialog(NorvaTorReportTarget.User(recipient.id), { reportOpen = false }) { category, info -> onReportUser(recipient.id, category, info) }
        }
        if (notificationsOpen) {
            // The dialog gets the guild id, which may be null, together with the channel id and
            // title, and it clears its own flag on dismissal.
            NorvaTorNotificationSettingsDialog(channel.guildId, channel.id, channel.title(currentUserId), currentUserId) { notificationsOpen = false }
        }
    }
}
