// Stand-in for livekit-android's participants (see stubs/io/livekit/android/LiveKit.kt): the local
// participant's publications are announced to the other rooms of the stub server's voice room; nothing
// is captured or sent.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.events.EventListenable
import io.livekit.android.events.ParticipantEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import livekit.org.webrtc.VideoProcessor
import ru.norvator.stub.StubVoiceRooms

open class Participant(var sid: Sid, var identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    @JvmInline
    value class Sid(val value: String)

    private val eventFlow = MutableSharedFlow<ParticipantEvent>(extraBufferCapacity = 256)
    val events: EventListenable<ParticipantEvent> = object : EventListenable<ParticipantEvent> {
        override val events: SharedFlow<ParticipantEvent> = eventFlow
    }
    var name: String? = null
    var isSpeaking: Boolean = false
    var permissions: ParticipantPermission? = null
        internal set
    val trackPublications: MutableMap<String, TrackPublication> = java.util.concurrent.ConcurrentHashMap()

    open fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }

    internal fun emit(event: ParticipantEvent) {
        eventFlow.tryEmit(event)
    }
}

class LocalParticipant(val room: Room) : Participant(Sid("PA_local"), null) {
    interface PublishListener {
        fun onPublishSuccess(publication: TrackPublication) {}
        fun onPublishFailure(exception: Exception) {}
    }

    /** Set by the room server when the room joins. */
    fun joined(identity: String) {
        this.identity = Identity(identity)
        sid = Sid("PA_$identity")
        // Fixed permissions here, rather than those the server grants.
        permissions = ParticipantPermission(true, true, true, false, false, emptyList(), true, false)
    }

    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as LocalTrackPublication?

    fun createAudioTrack(name: String = "", options: LocalAudioTrackOptions? = null): LocalAudioTrack =
        LocalAudioTrack(name.ifEmpty { "microphone" })

    /**
     * The options, processor and onStop are ignored here. Nothing is captured, so onStop is never
     * called, whereas the real track calls it when capture ends.
     */
    fun createScreencastTrack(
        name: String = "",
        mediaProjectionPermissionResultData: Intent,
        options: LocalVideoTrackOptions? = null,
        videoProcessor: VideoProcessor? = null,
        onStop: (Track) -> Unit = {},
    ): LocalScreencastVideoTrack = LocalScreencastVideoTrack(name.ifEmpty { "screen" }, mediaProjectionPermissionResultData)

    suspend fun publishAudioTrack(
        track: LocalAudioTrack,
        options: AudioTrackPublishOptions? = null,
        publishListener: PublishListener? = null,
    ): Boolean = publish(track, Track.Source.MICROPHONE, publishListener)

    suspend fun publishVideoTrack(
        track: LocalVideoTrack,
        options: VideoTrackPublishOptions? = null,
        publishListener: PublishListener? = null,
    ): Boolean = publish(track, if (track is LocalScreencastVideoTrack) Track.Source.SCREEN_SHARE else Track.Source.CAMERA, publishListener)

    /**
     * Publishing always succeeds here, with no server round trip. onPublishFailure is never
     * called, unlike the real participant, whose publish can fail.
     */
    private fun publish(track: Track, source: Track.Source, listener: PublishListener?): Boolean {
        val publication = LocalTrackPublication(this, track, source)
        trackPublications[publication.sid] = publication
        StubVoiceRooms.published(room, publication)
        emit(ParticipantEvent.LocalTrackPublished(this, publication))
        listener?.onPublishSuccess(publication)
        return true
    }

    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        val publication = trackPublications.values.firstOrNull { it.track === track } as LocalTrackPublication? ?: return
        trackPublications.remove(publication.sid)
        if (stopOnUnpublish) track.stop()
        StubVoiceRooms.unpublished(room, publication)
        emit(ParticipantEvent.LocalTrackUnpublished(this, publication))
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.CAMERA, enabled)

    /**
     * Always returns true. A missing microphone or camera publication gets a bare track with no
     * capture, where the real participant opens the device.
     */
    private fun setTrackEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val publication = getTrackPublication(source)
        if (publication != null) {
            publication.muted = !enabled
            publication.track?.enabled = enabled
        } else if (enabled) {
            val track = if (source == Track.Source.CAMERA) LocalVideoTrack("camera") else LocalAudioTrack("microphone")
            publish(track, source, null)
        }
        return true
    }
}

class RemoteParticipant(sid: Sid, identity: Identity) : Participant(sid, identity) {
    init {
        permissions = ParticipantPermission(true, true, true, false, false, emptyList(), true, false)
    }
}
