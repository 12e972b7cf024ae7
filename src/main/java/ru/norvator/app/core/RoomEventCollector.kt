/*
 * Turns events from one LiveKit room into updates of the voice manager's session. The collector is
 * tagged with a room object and a generation number, and each event is dropped unless the manager
 * still holds both. Connect and reconnect set the connection state and then re-read participants,
 * audio routes and local media from the room before pushing the voice state. A reconnect stops any
 * running screen share and flags it for restart. Most participant and track events only re-read
 * the session from the room.
 */
package ru.norvator.app.core

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n

internal class RoomEventCollector(
    private val manager: NorvaTorVoiceManager,
    private val activeRoom: Room,
    private val generation: Long,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        // Events from a room that has since been replaced are ignored.
        if (manager.room !== activeRoom || manager.roomGeneration != generation) return
        when (event) {
            is RoomEvent.Connected -> {
                NorvaTorCrashReporter.log("voice", "RoomEvent Connected")
                // The state becomes Connected and any old error is cleared before the room is
                // re-read, so the refresh calls below see the new state.
                manager._session.update {
                    it.copy(
                        connectionState = NorvaTorVoiceConnectionState.Connected,
                        errorMessage = null,
                    )
                }
                manager.refreshSessionFromRoom(activeRoom)
                manager.refreshAudioRoutes(activeRoom)
                manager.applyDesiredLocalMediaState(activeRoom, generation)
                // The voice state is pushed last, so it carries the refreshed participants and
                // media state.
                manager.pushCurrentVoiceState()
            }
            is RoomEvent.Reconnecting -> {
                NorvaTorCrashReporter.log("voice", "RoomEvent Reconnecting")
                // Whether a share was running is read before the demand is stopped. The restart
                // flag is only OR-ed here, so a flag already set by an earlier reconnect stays
                // set.
                val wasSharing = manager.screenShareDemand.capture != null
                manager.screenShareRestartRequired = manager.screenShareRestartRequired || wasSharing
                // The generation is incremented before stopping, which moves it past the
                // generation the old share was started under.
                manager.screenShareGeneration += 1
                manager.screenShareDemand.stop()
                manager._session.update {
                    it.copy(
                        connectionState = NorvaTorVoiceConnectionState.Reconnecting,
                        selfStreaming = false,
                        screenShareRestartRequired = manager.screenShareRestartRequired,
                        errorMessage = if (wasSharing) l10n("После восстановления соединения начните демонстрацию экрана заново.") else it.errorMessage,
                    )
                }
                manager.pushCurrentVoiceState()
            }
            is RoomEvent.Reconnected -> {
                NorvaTorCrashReporter.log("voice", "RoomEvent Reconnected")
                manager._session.update {
                    it.copy(
                        connectionState = NorvaTorVoiceConnectionState.Connected,
                        screenShareRestartRequired = manager.screenShareRestartRequired,
                        errorMessage = if (manager.screenShareRestartRequired) l10n("После восстановления соединения начните демонстрацию экрана заново.") else null,
                    )
                }
                manager.refreshSessionFromRoom(activeRoom)
                manager.refreshAudioRoutes(activeRoom)
                manager.applyDesiredLocalMediaState(activeRoom, generation)
                manager.pushCurrentVoiceState()
            }
            is RoomEvent.Disconnected -> {
                NorvaTorCrashReporter.log("voice", "RoomEvent Disconnected: ${event.error?.message.orEmpty()}")
                if (manager.room === activeRoom && manager.roomGeneration == generation) {
                    // The server is not notified because the room itself reports the disconnect.
                    // The room's error message is written after teardown, so it is the last update
                    // to the session. A null error clears the message.
                    manager.disconnectInternal(notifyServer = false, resetState = true)
                    manager._session.update {
                        it.copy(
                            errorMessage = event.error?.message,
                        )
                    }
                }
            }
            is RoomEvent.ParticipantPermissionsChanged -> {
                // Only changes to the local participant's permissions make the microphone get
                // reconciled. The session is re-read in every case.
                if (event.participant === activeRoom.localParticipant) manager.reconcileLocalMicrophone(activeRoom, generation)
                manager.refreshSessionFromRoom(activeRoom)
            }
            is RoomEvent.ParticipantDisconnected -> {
                // If the departing participant is the one whose screen share is being watched,
                // watching stops. This replaces the plain refresh. A null identity or one with no
                // connection ID takes the refresh path.
                val connectionId = event.participant.identity?.value?.let { NorvaTorVoiceManager.extractConnectionId(it) }
                if (connectionId != null && connectionId == manager.screenShareWatch.selection?.connectionId) {
                    manager.stopWatchingScreenShare()
                } else {
                    manager.refreshSessionFromRoom(activeRoom)
                }
            }
            is RoomEvent.TrackPublished -> {
                // Only local publications are matched to owned screen captures, and the match goes
                // through the track. Remote publications, publications without a track, and tracks
                // with no owned capture just trigger the refresh.
                val publication = event.publication as? LocalTrackPublication
                if (publication != null) {
                    val track = publication.track
                    if (track != null) {
                        manager.ownedScreenCaptures[track]?.rememberPublication(publication)
                    }
                }
                manager.refreshSessionFromRoom(activeRoom)
            }
            is RoomEvent.ActiveSpeakersChanged,
            is RoomEvent.ParticipantConnected,
            is RoomEvent.TrackUnpublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.ParticipantNameChanged,
            is RoomEvent.ParticipantMetadataChanged,
            is RoomEvent.ParticipantAttributesChanged,
            is RoomEvent.ConnectionQualityChanged,
            is RoomEvent.ParticipantStateChanged,
            -> manager.refreshSessionFromRoom(activeRoom)
            else -> Unit
        }
    }
}
