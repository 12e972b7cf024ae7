// Stand-in for livekit-android's Room (see stubs/io/livekit/android/LiveKit.kt): connect() joins the
// stub server's voice room named by the token (ru.norvator.stub.StubVoiceRooms), where the other
// accounts' rooms appear as remote participants and their publications as remote tracks. No media.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrackOptions
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import ru.norvator.stub.StubVoiceRooms

class Room(val options: RoomOptions) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = eventFlow
    }
    var state: State = State.DISCONNECTED
        private set
    var audioTrackCaptureDefaults: LocalAudioTrackOptions = options.audioTrackCaptureDefaults ?: LocalAudioTrackOptions()
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: MutableMap<Participant.Identity, RemoteParticipant> = java.util.concurrent.ConcurrentHashMap()
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()
    val activeSpeakers: List<Participant>
        get() = remoteParticipants.values.filter { it.isSpeaking } + listOfNotNull(localParticipant.takeIf { it.isSpeaking })
    var speakerMuted = false
        private set
    var autoSubscribe = true
        private set
    val renderersInitialized = mutableListOf<TextureViewRenderer>()

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        state = State.CONNECTING
        autoSubscribe = options.autoSubscribe
        try {
            StubVoiceRooms.join(this, url, token)
        } catch (error: Exception) {
            state = State.DISCONNECTED
            throw error
        }
        state = State.CONNECTED
        emit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        StubVoiceRooms.leave(this)
        state = State.DISCONNECTED
        emit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    /**
     * Here release only disconnects, so the room could connect again; the real Room frees its
     * resources and cannot be used afterward.
     */
    fun release() = disconnect()

    fun setSpeakerMute(muted: Boolean) {
        // Only records the flag here; the real Room also silences remote audio playback.
        speakerMuted = muted
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        // Just marks the view; the real call sets the renderer up for drawing.
        viewRenderer.initialized = true
        renderersInitialized += viewRenderer
    }

    /** Hands a room event to the collectors (used by the stand-in's room server). */
    fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }
}
