/*
 * Builds the navigation content by wrapping the navigation callbacks in small function objects and
 * passing them to NorvaTorAppearanceNavigation. Each wrapper is remembered against the callbacks
 * it captures, so recomposition reuses the same instance. The home and guild wrappers first write
 * the shared homeVisible state and then delegate, so the home or guild view follows the chosen
 * destination.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.norvator.app.data.MainTab

/**
 * Wraps the navigation callbacks in remembered objects and hands them, with the voice actions, to
 * NorvaTorAppearanceNavigation.
 */
internal class NorvaTorNavigationContent(
    private val state: NorvaTorUiState,
    private val homeVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val onSelectDirectMessages: () -> Unit,
    private val onSelectGuild: (String) -> Unit,
    private val onSelectTab: (MainTab) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onSetVoicePanelExpanded: (Boolean) -> Unit,
    private val onToggleVoiceMute: () -> Unit,
    private val onToggleVoiceDeafen: () -> Unit,
    private val onLeaveVoiceChannel: () -> Unit,
    private val guildDialogRequest: androidx.compose.runtime.MutableState<Int>,
) {
    /**
     * The visible flag is forwarded as vertical, and it is the only per-call input. The remaining
     * inputs are fixed when the instance is constructed.
     */
    @Composable
    operator fun invoke(visible: Boolean) {
        // Keyed on the callback and homeVisible, so a new wrapper is built only when either
        // reference changes. The same pattern applies to the remembers below.
        val openDirectMessages = remember(onSelectDirectMessages, homeVisible) {
            WorkspaceOpenDirectMessages(onSelectDirectMessages = onSelectDirectMessages, homeVisible = homeVisible)
        }
        val openGuild = remember(onSelectGuild, homeVisible) {
            WorkspaceGuildSelected(onSelectGuild = onSelectGuild, homeVisible = homeVisible)
        }
        val selectNotifications = remember(onSelectTab) {
            WorkspaceSelectNotifications(onSelectTab = onSelectTab)
        }
        val selectYou = remember(onSelectTab) {
            WorkspaceSelectYou(onSelectTab = onSelectTab)
        }
        // The guild dialog request state is not a remember key; only the callback and home state are.
        val openDirectMessagesTab = remember(onSelectDirectMessages, homeVisible) {
            // The add-guild button reuses this direct-messages action, and it is given the shared
            // guild dialog request state along with the callback.
            NavigationOpenDirectMessagesTab(
                onSelectDirectMessages = onSelectDirectMessages,
                homeVisible = homeVisible,
                guildDialogRequest = guildDialogRequest
            )
        }
        // Only the expand setter is wrapped. The mute, deafen and leave callbacks pass through
        // unchanged.
        val setVoicePanelExpanded = remember(onSetVoicePanelExpanded) {
            OpenVoicePanelAction(onSetVoicePanelExpanded)
        }
        // Settings and the three voice controls receive the constructor callbacks directly rather
        // than remembered wrappers.
        NorvaTorAppearanceNavigation(
            state = state,
            vertical = visible,
            onHome = openDirectMessages,
            onGuild = openGuild,
            onNotifications = selectNotifications,
            onProfile = selectYou,
            onSettings = onOpenSettings,
            onAddGuild = openDirectMessagesTab,
            onVoice = setVoicePanelExpanded,
            onMute = onToggleVoiceMute,
            onDeafen = onToggleVoiceDeafen,
            onLeave = onLeaveVoiceChannel,
        )
    }
}
