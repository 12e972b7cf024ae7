// Stand-in for livekit-android's tracks and publications (see stubs/io/livekit/android/LiveKit.kt):
// tracks carry no media; a remote publication gets its track when it is subscribed.
package io.livekit.android.room.track

import android.app.Notification
import android.content.Intent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.VideoSink
import ru.norvator.stub.StubVoiceRooms

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNRECOGNIZED }
    enum class Source { UNKNOWN, CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }

    var enabled: Boolean = true
    var started = false
        private set
    var disposed = false
        private set

    /** As the real library's start(), it enables the track (a new microphone track is made disabled and started once published). */
    open fun start() {
        started = true
        enabled = true
    }

    open fun stop() {
        started = false
    }

    open fun dispose() {
        disposed = true
    }
}

abstract class AudioTrack(name: String) : Track(name, Kind.AUDIO)

class LocalAudioTrack(name: String) : AudioTrack(name)

class RemoteAudioTrack(name: String) : AudioTrack(name) {
    var volume = 1.0
        private set

    fun setVolume(volume: Double) {
        // Only stored; no playback volume changes.
        this.volume = volume
    }
}

abstract class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    val sinks = mutableListOf<VideoSink>()

    open fun addRenderer(renderer: VideoSink) {
        // Only keeps the sink; no frames ever reach it.
        sinks += renderer
    }

    open fun removeRenderer(renderer: VideoSink) {
        sinks -= renderer
    }
}

open class LocalVideoTrack(name: String) : VideoTrack(name) {
    var position: CameraPosition? = CameraPosition.FRONT
        private set

    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        // deviceId is ignored here; with no position given, the camera flips between front and
        // back.
        this.position = position ?: if (this.position == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
    }
}

class LocalScreencastVideoTrack(name: String, val mediaProjectionPermissionResultData: Intent) : LocalVideoTrack(name) {
    var capturing = false
        private set

    open fun startCapture() {
        capturing = true
    }

    /**
     * Empty here; the real call starts a foreground service for the capture.
     */
    suspend fun startForegroundService(notificationId: Int?, notification: Notification?) {}

    override fun stop() {
        capturing = false
        super.stop()
    }
}

class RemoteVideoTrack(name: String) : VideoTrack(name)

open class TrackPublication(track: Track?, participant: Participant, val source: Track.Source, val kind: Track.Kind, val sid: String) {
    open var track: Track? = track
        internal set
    open var muted: Boolean = false
    val participant = java.lang.ref.WeakReference(participant)
    val name: String get() = source.name.lowercase()
}

class LocalTrackPublication(private val owner: LocalParticipant, track: Track, source: Track.Source) :
    TrackPublication(track, owner, source, track.kind, "TR_${owner.identity?.value}_${source.name}") {
    override var muted: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            StubVoiceRooms.muted(owner.room, this, value)
        }
}

class RemoteTrackPublication(
    val remote: RemoteParticipant,
    source: Track.Source,
    kind: Track.Kind,
    sid: String,
    private val onSubscribed: (RemoteTrackPublication, Boolean, Track) -> Unit,
) : TrackPublication(null, remote, source, kind, sid) {
    var desired = false
        private set

    fun isDesired(): Boolean = desired

    fun setSubscribed(subscribed: Boolean) {
        if (desired == subscribed) return
        desired = subscribed
        val changed = track ?: if (kind == Track.Kind.AUDIO) RemoteAudioTrack(name) else RemoteVideoTrack(name)
        track = changed.takeIf { subscribed }
        onSubscribed(this, subscribed, changed)
    }

    internal fun setRemoteMuted(value: Boolean) {
        muted = value
    }
}
