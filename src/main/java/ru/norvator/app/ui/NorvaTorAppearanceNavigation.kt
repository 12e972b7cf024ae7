/*
 * Draws the app's main navigation as either an 80dp side rail or a two-row top bar, picked by the
 * vertical flag, from one NorvaTorUiState snapshot. Both layouts list a home tab, one tab per guild
 * and an add-guild tab in a lazy list, plus fixed notification, settings and profile actions.
 * Voice controls depend on state.voiceSession. Every click is passed up through the lambda
 * parameters, and nothing here changes state. Colours come from LocalNorvaTorStyleTokens, which
 * switches between a retro palette and MaterialTheme defaults. Test tags are set on each control,
 * so renaming one changes what tests can find.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import ru.norvator.app.core.NorvaTorGuild
import ru.norvator.app.data.MainTab
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.norvaTorControlShape

/**
 * A static composition local defaulting to false. A read with no provider above it gets false, and
 * a change in the provided value recomposes the whole subtree under the provider.
 */
val LocalNorvaTorExternalNavigation = staticCompositionLocalOf { false }
/**
 * A static composition local that holds the pending request count; with no provider present it holds 0.
 */
val LocalNorvaTorGuildDialogRequest = staticCompositionLocalOf<androidx.compose.runtime.MutableState<Int>> { androidx.compose.runtime.mutableStateOf(0) }

/**
 * Builds the side rail when vertical is true and returns early. Otherwise it falls through to the
 * top bar. Home is selected on the Messages tab, and a guild tab on the Servers tab when its id
 * equals selectedGuildId.
 */
@Composable
fun NorvaTorAppearanceNavigation(
    state: NorvaTorUiState,
    vertical: Boolean,
    onHome: () -> Unit,
    onGuild: (String) -> Unit,
    onProfile: () -> Unit,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    onAddGuild: () -> Unit,
    onVoice: () -> Unit,
    onMute: () -> Unit,
    onDeafen: () -> Unit,
    onLeave: () -> Unit,
) {
    val tokens = LocalNorvaTorStyleTokens.current
    // The container is painted only in retro mode. Otherwise it is transparent, so whatever is
    // behind the navigation shows through.
    val background = if (tokens.retro) tokens.palette.panel else Color.Transparent
    if (vertical) {
        Column(
            modifier = Modifier
                .width(80.dp)
                .fillMaxHeight()
                .background(background)
                .testTag("appearance-navigation-sidebar"),
            verticalArrangement = Arrangement.Top,
        ) {
            // weight(1f) gives the tab list all height left over after the fixed actions, so those
            // actions stay at the bottom and only the tabs scroll.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item { with(HomeNavigationItem(onHome, state)) { invoke() } }
                // Keying by guild.id ties each item's composition to its guild, not its position,
                // when guilds are added, removed or reordered. Duplicate ids in state.guilds would
                // break this, because lazy keys must be unique.
                items(
                    state.guilds,
                    key = { guild -> guild.id },
                ) { guild ->
                    GuildTab(
                        guild = guild,
                        selected = state.selectedTab == MainTab.Servers && state.selectedGuildId == guild.id,
                        vertical = true,
                        onClick = { onGuild(guild.id) },
                    )
                }
                item { with(AddGuildNavigationItem(onAddGuild)) { invoke() } }
            }
            NavigationAction("navigation-notifications", l10n("Уведомления"), Icons.Rounded.Notifications, onNotifications)
            NavigationAction("navigation-settings", l10n("Настройки"), Icons.Rounded.Settings, onSettings)
            // In the rail, the voice card and its mute, deafen and leave actions exist only while
            // the session is visible. They take no space otherwise, so the profile action moves
            // up.
            if (state.voiceSession.isVisible) {
                val session = state.voiceSession
                // firstOrNull yields null when session.guildId matches no listed guild, for
                // example a null guildId. The name then falls back to the localized call label.
                val connectedServer = state.guilds.firstOrNull { it.id == session.guildId }?.name ?: l10n("Личный звонок")
                val connectedRoom = session.channelName ?: l10n("Звонок")
                Surface(
                    onClick = onVoice,
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.CenterHorizontally)
                        .testTag("navigation-active-voice")
                        .semantics {
                            // The card reads as one accessibility label: the localized prefix,
                            // then the server and room. For example, guild "Team" and channel
                            // "General" produce "<prefix>: Team, General".
                            contentDescription = l10n("Активный голосовой") + ": " + connectedServer + ", " + connectedRoom
                        },
                    shape = norvaTorControlShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The description is null because the surrounding Surface already carries
                        // the combined semantics.
                        Icon(Icons.Rounded.VolumeUp, contentDescription = null)
                    }
                }
                NavigationAction(
                    "navigation-mute",
                    l10n("Микрофон"),
                    if (session.selfMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                    onMute,
                )
                NavigationAction(
                    "navigation-deafen",
                    l10n("Звук"),
                    if (session.selfDeafened) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                    onDeafen,
                )
                NavigationAction("navigation-leave-voice", l10n("Отключиться"), Icons.Rounded.CallEnd, onLeave)
            }
            NavigationAction("navigation-profile", l10n("Вы"), Icons.Rounded.AccountCircle, onProfile)
        }
        // Without this return, the rail would also render the top-bar layout below it.
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .testTag("appearance-navigation-top"),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the top layout, profile comes first in the row, while the rail puts it last.
            NavigationAction("navigation-profile", l10n("Вы"), Icons.Rounded.AccountCircle, onProfile)
            // Here the guild tabs scroll sideways and take the width left between the profile and
            // notification actions.
            LazyRow(
                modifier = Modifier
                    .weight(1f)
                    .testTag("navigation-guild-scroll"),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                item { with(HomeNavigationItem(onHome, state)) { invoke() } }
                items(
                    state.guilds,
                    key = { guild -> guild.id },
                ) { guild ->
                    GuildTab(
                        guild = guild,
                        selected = state.selectedTab == MainTab.Servers && state.selectedGuildId == guild.id,
                        vertical = false,
                        onClick = { onGuild(guild.id) },
                    )
                }
                item { with(AddGuildNavigationItem(onAddGuild)) { invoke() } }
            }
            NavigationAction("navigation-notifications", l10n("Уведомления"), Icons.Rounded.Notifications, onNotifications)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The second row always holds mute, deafen and settings. Only the left part switches
            // between the voice card and an empty spacer.
            if (state.voiceSession.isVisible) {
                val session = state.voiceSession
                val guild = state.guilds.firstOrNull { it.id == session.guildId }?.name ?: l10n("Личный звонок")
                // weight(1f) makes the card take the row's free width, and heightIn keeps it at
                // least 52dp tall for two lines of text.
                Surface(
                    onClick = onVoice,
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("navigation-active-voice"),
                    shape = norvaTorControlShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 8.dp)) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                guild,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The subtitle is the room name, or a localized fallback, followed by
                            // the participant count. A session in "General" with 3 participants
                            // shows "General · 3".
                            Text(
                                "${session.channelName ?: l10n("Звонок")} · ${session.participants.size}",
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // This leave button handles its own clicks, so a tap on it calls onLeave
                        // rather than the card's onVoice.
                        IconButton(
                            onClick = onLeave,
                            modifier = Modifier.size(44.dp).testTag("navigation-leave-voice"),
                        ) { Icon(Icons.Rounded.CallEnd, contentDescription = null) }
                    }
                }
            } else {
                // The spacer takes the card's weight when there is no call, so the controls stay
                // pinned to the right edge.
                Spacer(Modifier.weight(1f))
            }
            // Voice controls stay in place but are disabled and dimmed while no call is active.
            IconButton(
                onClick = onMute,
                enabled = state.voiceSession.isVisible,
                modifier = Modifier.size(44.dp).testTag("navigation-mute"),
            ) { Icon(if (state.voiceSession.selfMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic, l10n("Микрофон"), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (state.voiceSession.isVisible) 1f else 0.38f)) }
            // Deafen uses the same rule as mute: it is disabled and drawn at 0.38 alpha when no
            // session is visible, and its icon follows selfDeafened.
            IconButton(
                onClick = onDeafen,
                enabled = state.voiceSession.isVisible,
                modifier = Modifier.size(44.dp).testTag("navigation-deafen"),
            ) { Icon(if (state.voiceSession.selfDeafened) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp, l10n("Звук"), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (state.voiceSession.isVisible) 1f else 0.38f)) }
            NavigationAction("navigation-settings", l10n("Настройки"), Icons.Rounded.Settings, onSettings)
        }
    }
}

/**
 * A 48dp square action. When selected is true it is a filled primary Surface with an onPrimary
 * icon. Otherwise it is a plain IconButton tinted onSurface. In both cases label becomes the
 * icon's content description, and tag is the test tag.
 */
@Composable
internal fun NavigationAction(
    testTag: String,
    label: String,
    icon: ImageVector,
    onAction: () -> Unit,
    selected: Boolean = false,
) {
    if (selected) {
        Surface(
            onClick = onAction,
            modifier = Modifier.size(48.dp).testTag(testTag),
            shape = norvaTorControlShape(14.dp),
            color = MaterialTheme.colorScheme.primary,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = label, tint = MaterialTheme.colorScheme.onPrimary)
            }
        }
    } else {
        IconButton(
            onClick = onAction,
            modifier = Modifier.size(48.dp).testTag(testTag),
        ) {
            Icon(
                icon,
                contentDescription = label,
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * A square guild tab that shows the guild's avatar. It is 64dp in the rail and 48dp in the top
 * bar. Selection changes the container colour, the content colour, and the border width and
 * colour.
 */
@Composable
internal fun GuildTab(guild: NorvaTorGuild, selected: Boolean, vertical: Boolean, onClick: () -> Unit) {
    val tokens = LocalNorvaTorStyleTokens.current
    val retro = tokens.retro
    val size = if (vertical) 64.dp else 48.dp
    // The guild name is the tab's only accessibility label, and the test tag includes the guild id
    // so tests can find a specific guild.
    val tabModifier = Modifier
        .size(size)
        .semantics { contentDescription = guild.name }
        .testTag("navigation-guild-${guild.id}")
    // Retro mode fills the selected tab with primary. The default theme uses the softer
    // primaryContainer.
    val selectedContainer = if (retro) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.primaryContainer
    }
    val idleContainer = if (retro) {
        tokens.palette.panel
    } else {
        MaterialTheme.colorScheme.surface
    }
    // Outside retro mode, selected content uses onSurface, the same as idle, so selection shows
    // only through the container colour and the 2dp primary border.
    val selectedContent = if (retro) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    Surface(
        onClick = onClick,
        modifier = tabModifier,
        shape = norvaTorControlShape(14.dp),
        color = if (selected) selectedContainer else idleContainer,
        contentColor = if (selected) selectedContent else MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.outlineVariant
            },
        ),
    ) {
        // clearAndSetSemantics removes the avatar's own semantics, so a screen reader announces
        // the guild name once, from tabModifier. The avatar uses the same 14dp shape as the
        // Surface, so its corners match the tab.
        MobileAvatar(
            guild.iconUrl,
            guild.name,
            Modifier
                .fillMaxSize()
                .clearAndSetSemantics { },
            norvaTorControlShape(14.dp),
        )
    }
}
