/*
 * Tracks which remote screen shares are advertised and keeps at most one of them selected, then
 * decides per media source whether to subscribe. Advertisements are keyed by connectionId, and
 * entries without a channel or connection are dropped. `update` replaces the map and drops the
 * selection once the selected entry has changed or stopped streaming. `select` only accepts an
 * entry equal to one in the current map, so `update` must run first. Screen media needs a matching
 * selection, and Unknown media is always refused.
 */
package ru.norvator.app.core

/**
 * Keeps at most one remote screen stream selected by this client.
 * Screen media is only subscribed for the selected stream; unknown media is never subscribed.
 */
class NorvaTorScreenShareWatchPolicy {
    enum class Source { Microphone, Camera, ScreenVideo, ScreenAudio, Unknown }

    data class Advertisement(
        val guildId: String?,
        val channelId: String?,
        val userId: String,
        val connectionId: String?,
        val streaming: Boolean,
    )

    private var advertisements: Map<String, Advertisement> = emptyMap()
    var selection: Advertisement? = null
        private set

    val viewerStreamKey: String?
        get() = selection?.let { "${it.guildId ?: "dm"}:${it.channelId}:${it.connectionId}" }

    fun update(states: Collection<Advertisement>) {
        advertisements = states
            .filter { !it.connectionId.isNullOrBlank() && !it.channelId.isNullOrBlank() }
            .associateBy { it.connectionId!! }
        // Data-class equality means any changed field, such as streaming going false, clears the
        // selection. With no selection, clear still runs and has no effect.
        if (selection?.let { advertisements[it.connectionId] } != selection || selection?.streaming != true) clear()
    }

    fun select(target: Advertisement, guildId: String?, channelId: String?, ownConnectionId: String?): Boolean {
        if (
            target.streaming &&
            !target.channelId.isNullOrBlank() &&
            !target.connectionId.isNullOrBlank() &&
            target.guildId == guildId &&
            target.channelId == channelId &&
            target.connectionId != ownConnectionId &&
            advertisements[target.connectionId] == target
        ) {
            selection = target
            return true
        }
        return false
    }

    fun clear() { selection = null }

    fun advertised(guildId: String?, channelId: String?, userId: String?, connectionId: String?): Boolean {
        // A null connectionId finds no entry, because every key in the map is a non-blank
        // connectionId.
        val entry = advertisements[connectionId] ?: return false
        return entry.streaming && entry.guildId == guildId && entry.channelId == channelId && entry.userId == userId
    }

    fun outgoingKey(guildId: String?, channelId: String?, ownConnectionId: String?): String? {
        val current = selection ?: return null
        val key = viewerStreamKey
        // Returns the key only while the selection belongs to the caller's current guild and
        // channel and is not the caller's own connection. A null channelId always gives null.
        return key?.takeIf { channelId != null && current.guildId == guildId && current.channelId == channelId && current.connectionId != ownConnectionId }
    }

    fun shouldSubscribe(
        source: Source,
        guildId: String?,
        channelId: String?,
        userId: String?,
        connectionId: String?,
        ownConnectionId: String?,
        canSubscribe: Boolean,
        deafened: Boolean,
    ): Boolean {
        // Runs before the source check, so no media from the own connection is ever subscribed.
        // Two null connection ids also count as equal here.
        if (!canSubscribe || connectionId == ownConnectionId) return false
        return when (source) {
            Source.Microphone -> !deafened
            Source.Camera -> true
            Source.ScreenVideo, Source.ScreenAudio -> {
                val current = selection ?: return false
                // All four identity fields must match the selection. Screen audio is also dropped
                // while deafened, but screen video is not.
                current.guildId == guildId && current.channelId == channelId && current.userId == userId &&
                    current.connectionId == connectionId &&
                    (source == Source.ScreenVideo || !deafened)
            }
            Source.Unknown -> false
        }
    }
}
