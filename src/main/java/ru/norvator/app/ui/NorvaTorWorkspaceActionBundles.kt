package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.data.MainTab

/**
 * The workspace's sections are its main tabs.
 */
typealias NorvaTorSection = MainTab

/**
 * Workspace actions the conversation menu, the home hub, the inbox and the invite dialog reach
 * through LocalNorvaTorWorkspaceActions; NorvaTorApp creates them once over the view model.
 */
class NorvaTorWorkspaceActions(
    val guildAdmin: (String) -> Unit,
    val openMessageInChannel: (NorvaTorMessage) -> Unit,
    val setSection: (NorvaTorSection) -> Unit,
    val manageGroup: (NorvaTorChannel) -> Unit,
    val markChannelRead: (NorvaTorChannel, String?) -> Unit,
    val openMembers: (String) -> Unit,
    val openChannelSettings: (String) -> Unit,
    val dismissPrompts: (NorvaTorChannel) -> Unit,
)

/**
 * The actions used where no provider stands above: every one does nothing.
 */
fun NorvaTorWorkspaceActionsLocalDefault() = NorvaTorWorkspaceActions(
    guildAdmin = {},
    openMessageInChannel = {},
    setSection = {},
    manageGroup = {},
    markChannelRead = { _, _ -> },
    openMembers = {},
    openChannelSettings = {},
    dismissPrompts = {},
)

/**
 * Names and handlers for @user and #channel mentions in rich text.
 */
class NorvaTorMessageReferences(
    val users: Map<String, String> = emptyMap(),
    val channels: Map<String, String> = emptyMap(),
    val onUserClick: (String) -> Unit = {},
    val onChannelClick: (String) -> Unit = {},
)
