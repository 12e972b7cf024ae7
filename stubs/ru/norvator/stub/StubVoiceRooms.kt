/*
 * Keeps all its state in three maps, each public method being @Synchronized: a token from grant()
 * is consumed by join(), and a Room must be joined before the other calls reach anyone. join()
 * copies every earlier member into the newcomer without events and copies the newcomer into each
 * earlier member with ParticipantConnected and TrackPublished events. Later publish, unpublish,
 * mute and speaking changes go through viewersOf() to the RemoteParticipant mirrored in each other
 * room, emitting the matching RoomEvent there.
 */
package ru.norvator.stub

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import java.security.SecureRandom

/**
 * The voice (LiveKit) server's stand-in: one room per voice channel. The gateway's VOICE_SERVER_UPDATE
 * hands out a token from grant(); the stand-in Room (stubs/io/livekit/android) joins with it, and every
 * other room of the channel sees it as a remote participant with its publications (no media is sent).
 * Identities are "user_<userId>_<connectionId>", as the real server issues them.
 */
object StubVoiceRooms {
    const val ENDPOINT = "wss://voice.example"

    private class Grant(val identity: String, val channelId: String)

    private val random = SecureRandom()
    private val grants = mutableMapOf<String, Grant>()
    private val members = mutableMapOf<String, MutableList<Room>>()
    private val channelOf = mutableMapOf<Room, String>()

    @Synchronized
    fun grant(userId: String, connectionId: String, channelId: String): String {
        /**
         * Tokens here are random hex strings checked by map lookup, unlike LiveKit, whose access
         * tokens are signed JWTs that carry the identity and room grant themselves.
         */
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        grants[token] = Grant("user_${userId}_$connectionId", channelId)
        return token
    }

    /** The rooms now joined to a channel, first joined first. */
    @Synchronized
    fun rooms(channelId: String): List<Room> = members[channelId].orEmpty().toList()

    @Synchronized
    fun join(room: Room, url: String, token: String) {
        require(url.startsWith(ENDPOINT)) { "unknown voice server $url" }
        val grant = grants[token] ?: throw IllegalStateException("invalid token")
        room.localParticipant.joined(grant.identity)
        val others = members.getOrPut(grant.channelId) { mutableListOf() }
        others.forEach { other ->
            mirror(viewer = room, of = other, announce = false)
            mirror(viewer = other, of = room, announce = true)
        }
        others += room
        channelOf[room] = grant.channelId
    }

    @Synchronized
    fun leave(room: Room) {
        val channelId = channelOf.remove(room) ?: return
        members[channelId]?.remove(room)
        val identity = room.localParticipant.identity ?: return
        members[channelId].orEmpty().forEach { other ->
            other.remoteParticipants.remove(identity)?.let { other.emit(RoomEvent.ParticipantDisconnected(other, it)) }
        }
    }

    @Synchronized
    fun published(room: Room, publication: LocalTrackPublication) {
        viewersOf(room).forEach { (viewer, remote) -> addPublication(viewer, remote, publication, announce = true) }
    }

    @Synchronized
    fun unpublished(room: Room, publication: LocalTrackPublication) {
        viewersOf(room).forEach { (viewer, remote) ->
            val mirrored = remote.trackPublications.remove(publication.sid) as RemoteTrackPublication? ?: return@forEach
            mirrored.track?.let { viewer.emit(RoomEvent.TrackUnsubscribed(viewer, it, mirrored, remote)) }
            viewer.emit(RoomEvent.TrackUnpublished(viewer, mirrored, remote))
        }
    }

    @Synchronized
    fun muted(room: Room, publication: LocalTrackPublication, muted: Boolean) {
        viewersOf(room).forEach { (viewer, remote) ->
            val mirrored = remote.trackPublications[publication.sid] as RemoteTrackPublication? ?: return@forEach
            mirrored.setRemoteMuted(muted)
            viewer.emit(if (muted) RoomEvent.TrackMuted(viewer, mirrored, remote) else RoomEvent.TrackUnmuted(viewer, mirrored, remote))
        }
    }

    /** A participant starts or stops speaking (the voice activity the media server would detect). */
    @Synchronized
    fun speaking(room: Room, speaking: Boolean) {
        room.localParticipant.isSpeaking = speaking
        viewersOf(room).forEach { (viewer, remote) ->
            remote.isSpeaking = speaking
            viewer.emit(RoomEvent.ActiveSpeakersChanged(viewer, viewer.activeSpeakers))
        }
    }

    private fun viewersOf(room: Room): List<Pair<Room, RemoteParticipant>> {
        val identity = room.localParticipant.identity ?: return emptyList()
        return members[channelOf[room]].orEmpty().filter { it !== room }.mapNotNull { viewer ->
            viewer.remoteParticipants[identity]?.let { viewer to it }
        }
    }

    private fun mirror(viewer: Room, of: Room, announce: Boolean) {
        val local = of.localParticipant
        val identity = local.identity ?: return
        val remote = RemoteParticipant(Participant.Sid("PA_${identity.value}"), identity)
        remote.name = local.name
        viewer.remoteParticipants[identity] = remote
        if (announce) viewer.emit(RoomEvent.ParticipantConnected(viewer, remote))
        local.trackPublications.values.forEach { addPublication(viewer, remote, it as LocalTrackPublication, announce) }
    }

    private fun addPublication(viewer: Room, remote: RemoteParticipant, publication: LocalTrackPublication, announce: Boolean) {
        val mirrored = RemoteTrackPublication(remote, publication.source, publication.kind, publication.sid) { pub, subscribed, track ->
            viewer.emit(if (subscribed) RoomEvent.TrackSubscribed(viewer, track, pub, remote) else RoomEvent.TrackUnsubscribed(viewer, track, pub, remote))
        }
        mirrored.setRemoteMuted(publication.muted)
        remote.trackPublications[publication.sid] = mirrored
        if (announce) viewer.emit(RoomEvent.TrackPublished(viewer, mirrored, remote))
        if (viewer.autoSubscribe) mirrored.setSubscribed(true)
    }
}
