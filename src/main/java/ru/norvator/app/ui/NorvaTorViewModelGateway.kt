/*
 * Connects the view model to the gateway socket and turns its events into screen state.
 * startGateway starts two collectors on viewModelScope and then calls gateway.connect: one
 * collector copies the connection status into the state, the other passes each dispatch to
 * onGatewayDispatch. stopGateway tears this down together with the typing timers and clears the
 * role catalogue and notification preferences. onGatewayDispatch first feeds those caches and then
 * applies one immutable update per dispatch type through _uiState.update. The sessionGeneration
 * captured at start makes dispatches arrive as no-ops once the session has changed.
 */
package ru.norvator.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorBootstrap
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorGatewayConnectionState
import ru.norvator.app.core.NorvaTorGatewayDispatch
import ru.norvator.app.core.NorvaTorGuildRoleCatalog
import ru.norvator.app.core.NorvaTorNotificationPreferences
import ru.norvator.app.core.NorvaTorPresenceSettings
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.core.mapObjects
import ru.norvator.app.core.parseChannel
import ru.norvator.app.core.parseGuild
import ru.norvator.app.core.parseMessage
import ru.norvator.app.core.parsePresenceSettings
import ru.norvator.app.core.parseRelationship
import ru.norvator.app.core.parseUser
import ru.norvator.app.core.parseVoiceState
import ru.norvator.app.core.replaceGuildVoiceSnapshot
import ru.norvator.app.core.updatePresenceSettings
import ru.norvator.app.push.NorvaTorPushDelivery
import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * Opens the live connection for this session. The collectors start before the socket opens, so
 * READY is not missed; the status goes into gatewayStatus, and while the socket is not connected
 * the role and notification caches count as out of sync.
 */
internal fun NorvaTorViewModel.startGateway(token: String) {
    // Cancelling the previous jobs first keeps the old collectors from running alongside the new
    // ones after a restart.
    gatewayJobs?.cancel()
    // If sessionGeneration has changed by the time a dispatch arrives, that dispatch is dropped.
    val session = sessionGeneration
    // UNDISPATCHED runs each body at once, up to its first suspension, so both collect calls are
    // already subscribed when connect is reached below.
    gatewayJobs = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
        launch(start = CoroutineStart.UNDISPATCHED) {
            gateway.status.collect { status ->
                if (status.state != NorvaTorGatewayConnectionState.Connected) {
                    NorvaTorGuildRoleCatalog.markUnsynchronized(token)
                    NorvaTorNotificationPreferences.markUnsynchronized(token)
                }
                _uiState.update { it.copy(gatewayStatus = status) }
            }
        }
        gateway.dispatches.collect { dispatch ->
            if (session != sessionGeneration) return@collect
            // A dispatch that throws is logged with its type and error, then skipped. Without
            // runCatching the exception would end this collector, and no later dispatch would be
            // applied.
            runCatching { onGatewayDispatch(token, dispatch) }.onFailure {
                NorvaTorCrashReporter.log("gateway", "${dispatch.type} not applied: ${it.javaClass.simpleName} ${it.message.orEmpty()}")
            }
        }
    }
    gateway.connect(token)
}

/** Closes the live connection and drops what its dispatches built. */
internal fun NorvaTorViewModel.stopGateway() {
    // The token is read before anything is torn down, because the role catalogue is cleared per
    // token.
    val token = gateway.token
    gatewayJobs?.cancel()
    gatewayJobs = null
    // Pending typing expiries are cancelled so none of them fires after the gateway stops.
    typingTimers.values.forEach { it.cancel() }
    typingTimers.clear()
    gateway.disconnect()
    NorvaTorGuildRoleCatalog.clear(token)
    NorvaTorNotificationPreferences.clear()
}

/** The users of a guild's members, as READY's guilds and GUILD_CREATE list them. */
private fun guildMemberUsers(guild: JSONObject, bootstrap: NorvaTorBootstrap): List<NorvaTorUser> =
    guild.optJSONArray("members")?.mapObjects { it.optJSONObject("user") }.orEmpty().filterNotNull().map { parseUser(it, bootstrap) }

/** Saves the presence, then sends it over the gateway (and with every later identify). */
fun NorvaTorViewModel.savePresence(settings: NorvaTorPresenceSettings) {
    // Without a stored token nothing is sent or saved.
    val token = sessionStore.readToken() ?: return
    viewModelScope.launch {
        _uiState.update { it.copy(presenceSaving = true, presenceError = null) }
        // On success, the settings the server returned are stored and sent, not the argument, and
        // the editor closes. On failure the editor stays open with presenceError set.
        runCatching { api.updatePresenceSettings(token, settings) }
            .onSuccess { saved ->
                gateway.updatePresence(saved)
                _uiState.update { it.copy(presenceSettings = saved, presenceSaving = false, presenceEditorVisible = false) }
            }
            .onFailure { error -> _uiState.update { it.copy(presenceSaving = false, presenceError = error.userFacingMessage()) } }
    }
}

/**
 * Channels sort by type, then by lowercase name (a missing name counts as empty), then by id, so
 * equal names still have a fixed order.
 */
private val channelOrder = compareBy<NorvaTorChannel>({ it.type }, { it.name.orEmpty().lowercase() }, { it.id })

/**
 * Replaces the channel with the same id, or adds it, then re-sorts. For example, renaming a
 * channel from "b" to "a" moves it ahead of a same-type channel named "ab".
 */
private fun List<NorvaTorChannel>.upsert(channel: NorvaTorChannel) =
    (filterNot { it.id == channel.id } + channel).sortedWith(channelOrder)

/**
 * Hands one dispatch to the caches that read it and folds it into the screen state: messages of
 * the open channel, channels, guilds, members, relationships, presence, typing, the voice states
 * READY and GUILD_CREATE list (startVoice follows their updates) and calls.
 */
internal fun NorvaTorViewModel.onGatewayDispatch(token: String, dispatch: NorvaTorGatewayDispatch) {
    val d = dispatch.payload
    // The caches see every dispatch, including those that arrive before bootstrap is set, because
    // the return below would otherwise skip them.
    NorvaTorGuildRoleCatalog.onGateway(token, dispatch.type, d)
    NorvaTorNotificationPreferences.onGateway(token, dispatch.type, d)
    // Without bootstrap nothing can be parsed, so the screen state is left alone until it exists.
    val bootstrap = _uiState.value.bootstrap ?: return
    // The stored user id stands in until currentUser is loaded. It decides what counts as one's
    // own message, typing or settings.
    val me = _uiState.value.currentUser?.id ?: sessionStore.readUserId()
    when (dispatch.type) {
        "READY" -> {
            val guilds = d.optJSONArray("guilds")?.mapObjects { it }.orEmpty()
            val relationships = d.optJSONArray("relationships")?.mapObjects { parseRelationship(it, bootstrap) }.orEmpty()
                .sortedWith(compareBy({ it.type }, { it.user?.username.orEmpty().lowercase() }))
            val presences = d.optJSONArray("presences")?.mapObjects { it }.orEmpty()
            // Members and voice states are gathered across every guild READY lists.
            val members = guilds.flatMap { guildMemberUsers(it, bootstrap) }
            val voiceStates = guilds.flatMap { it.optJSONArray("voice_states")?.mapObjects(::parseVoiceState).orEmpty() }
            // READY replaces relationships, presences, activities and voice states outright. Users
            // are merged into knownUsers instead. Voice states without a connectionId are dropped,
            // since the map is keyed by it, and the old presence settings stay when user_settings
            // is absent.
            _uiState.update { state ->
                state.copy(
                    relationships = relationships,
                    presences = presences.associate { presenceUserId(it) to it.optString("status", "offline") },
                    friendActivities = presences.associate { presenceUserId(it) to parseFriendActivities(it) },
                    knownUsers = state.knownUsers + (members + relationships.mapNotNull { it.user }).associateBy { it.id },
                    voiceStates = voiceStates.filter { !it.connectionId.isNullOrBlank() }.associateBy { it.connectionId!! },
                    presenceSettings = d.optJSONObject("user_settings")?.let(::parsePresenceSettings) ?: state.presenceSettings,
                )
            }
        }
        "MESSAGE_CREATE" -> {
            val message = parseMessage(d, bootstrap, me)
            // Any new message ends its author's typing indicator in that channel. Only the open
            // channel's timeline receives the message; elsewhere it marks the channel unread,
            // unless the current user wrote it.
            _uiState.update { state ->
                val typing = state.typingUsers.filterNot { (userId, channelId) -> userId == message.author.id && channelId == message.channelId }
                when {
                    message.channelId == state.selectedChannelId -> state.copy(
                        // The author's own message may already be there from the reload after sending.
                        messages = if (state.messages.any { it.id == message.id }) state.messages else state.messages + message,
                        typingUsers = typing,
                    )
                    message.author.id != me -> state.copy(unreadChannels = state.unreadChannels + message.channelId, typingUsers = typing)
                    else -> state.copy(typingUsers = typing)
                }
            }
        }
        "MESSAGE_UPDATE" -> {
            val message = parseMessage(d, bootstrap, me)
            // An edit replaces only a copy already in the loaded timeline; edits to messages not
            // shown are dropped.
            _uiState.update { state -> state.copy(messages = state.messages.map { if (it.id == message.id) message else it }) }
        }
        "MESSAGE_DELETE" -> _uiState.update { state -> state.copy(messages = state.messages.filterNot { it.id == d.optString("id") }) }
        "CHANNEL_CREATE", "CHANNEL_UPDATE" -> {
            val channel = parseChannel(d, bootstrap)
            // DM channels (null guildId) are always upserted, guild channels only when their guild
            // is the open one; other guilds' channels are ignored.
            _uiState.update { state ->
                when (channel.guildId) {
                    null -> state.copy(dmChannels = state.dmChannels.upsert(channel))
                    state.selectedGuildId -> state.copy(guildChannels = state.guildChannels.upsert(channel))
                    else -> state
                }
            }
        }
        "CHANNEL_DELETE" -> {
            val channelId = d.optString("id")
            // Deleting the open channel also clears the selection and the timeline. The id leaves
            // unreadChannels in every case.
            _uiState.update { state ->
                val open = state.selectedChannelId == channelId
                state.copy(
                    dmChannels = state.dmChannels.filterNot { it.id == channelId },
                    guildChannels = state.guildChannels.filterNot { it.id == channelId },
                    selectedChannelId = if (open) null else state.selectedChannelId,
                    messages = if (open) emptyList() else state.messages,
                    unreadChannels = state.unreadChannels - channelId,
                )
            }
        }
        "GUILD_CREATE", "GUILD_UPDATE" -> {
            // A guild marked unavailable is skipped, so the copy already held stays as it was.
            if (d.optBoolean("unavailable")) return
            val guild = parseGuild(d, bootstrap)
            // A known guild is replaced in place and keeps its position; a new one goes at the
            // end. When voice_states is absent the old voice states stay; when present,
            // replaceGuildVoiceSnapshot swaps in this guild's list.
            _uiState.update { state ->
                val known = state.guilds.any { it.id == guild.id }
                // A guild that arrives (GUILD_CREATE) lists who is in its voice channels.
                val voiceStates = d.optJSONArray("voice_states")?.mapObjects(::parseVoiceState)
                state.copy(
                    // ...and its members, as READY does, so those names are known.
                    knownUsers = state.knownUsers + guildMemberUsers(d, bootstrap).associateBy { it.id },
                    guilds = if (known) state.guilds.map { if (it.id == guild.id) guild else it } else state.guilds + guild,
                    voiceStates = voiceStates?.let { replaceGuildVoiceSnapshot(state.voiceStates, guild.id, it) } ?: state.voiceStates,
                )
            }
        }
        "GUILD_DELETE" -> {
            // An unavailable guild is an outage, not a departure.
            if (d.optBoolean("unavailable")) return
            // The id is read from id, or from guild_id when id is blank.
            val guildId = d.optString("id").ifBlank { d.optString("guild_id") }
            // Leaving the open guild clears the guild selection, its channel list, the open
            // channel and its messages together.
            _uiState.update { state ->
                val open = state.selectedGuildId == guildId
                state.copy(
                    guilds = state.guilds.filterNot { it.id == guildId },
                    selectedGuildId = if (open) null else state.selectedGuildId,
                    guildChannels = if (open) emptyList() else state.guildChannels,
                    selectedChannelId = if (open) null else state.selectedChannelId,
                    messages = if (open) emptyList() else state.messages,
                )
            }
        }
        "GUILD_MEMBER_ADD", "GUILD_MEMBER_UPDATE" -> d.optJSONObject("user")?.let { parseUser(it, bootstrap) }?.let { user ->
            _uiState.update { it.copy(knownUsers = it.knownUsers + (user.id to user)) }
        }
        "USER_UPDATE" -> {
            // currentUser changes only when the ids match; any other user's update just refreshes
            // knownUsers.
            val user = parseUser(d, bootstrap)
            _uiState.update { state ->
                state.copy(
                    currentUser = if (user.id == state.currentUser?.id) user else state.currentUser,
                    knownUsers = state.knownUsers + (user.id to user),
                )
            }
        }
        "RELATIONSHIP_ADD" -> {
            // A relationship with the same id is replaced and moved to the end of the list, not
            // re-sorted as READY sorts.
            val relationship = parseRelationship(d, bootstrap)
            _uiState.update { state ->
                state.copy(
                    relationships = state.relationships.filterNot { it.id == relationship.id } + relationship,
                    knownUsers = relationship.user?.let { state.knownUsers + (it.id to it) } ?: state.knownUsers,
                )
            }
        }
        "RELATIONSHIP_REMOVE" -> _uiState.update { state -> state.copy(relationships = state.relationships.filterNot { it.id == d.optString("id") }) }
        "PRESENCE_UPDATE" -> {
            // Status defaults to offline when missing; presences and activities merge per user.
            val userId = presenceUserId(d)
            _uiState.update { state ->
                state.copy(
                    presences = state.presences + (userId to d.optString("status", "offline")),
                    friendActivities = state.friendActivities + (userId to parseFriendActivities(d)),
                )
            }
        }
        "TYPING_START" -> {
            val userId = d.optString("user_id")
            val channelId = d.optString("channel_id")
            // Blank user ids and the current user's own typing are ignored.
            if (userId.isBlank() || userId == me) return
            _uiState.update { it.copy(typingUsers = it.typingUsers + (userId to channelId)) }
            // Typing lasts ten seconds unless the user types again or posts.
            typingTimers.remove(userId)?.cancel()
            typingTimers[userId] = viewModelScope.launch {
                delay(10_000)
                typingTimers.remove(userId)
                // The entry is removed only if it still points at this channel, so an entry for
                // another channel is left alone.
                _uiState.update { state -> if (state.typingUsers[userId] == channelId) state.copy(typingUsers = state.typingUsers - userId) else state }
            }
        }
        "USER_SETTINGS_UPDATE" -> {
            // A settings update for another user is ignored; a missing user_id counts as one's
            // own.
            if (d.optString("user_id").let { it.isNotBlank() && it != me }) return
            // Presence settings are parsed only when the payload has status, but
            // NorvaTorAppearanceCloudEvents is notified either way.
            if (d.has("status")) _uiState.update { it.copy(presenceSettings = parsePresenceSettings(d)) }
            NorvaTorAppearanceCloudEvents.notifyOwner(me)
        }
        "USER_FAVORITES_UPDATE" -> favoritesSync.onGateway(d)
        "CALL_UPDATE" -> {
            val channelId = d.optString("channel_id")
            val state = _uiState.value
            // The channel is null when it is not among the loaded channels, and it is passed on as
            // null.
            val channel = (state.dmChannels + state.guildChannels).firstOrNull { it.id == channelId }
            // Already in the call's voice channel: an invitation to it would only ring again.
            NorvaTorPushDelivery.gatewayCall(getApplication(), d, me, channel, eligible = state.voiceSession.channelId != channelId)
        }
    }
}

/**
 * Uses user_id, else user.id, else the empty string.
 */
private fun presenceUserId(presence: JSONObject): String =
    presence.optString("user_id").ifBlank { presence.optJSONObject("user")?.optString("id").orEmpty() }
