/*
 * Fills a lazy list with video thumbnail cards for the secondary tracks, followed by cards for
 * audio-only participants. The class is itself a function on LazyListScope, so it can be passed
 * wherever list content is expected. All data and callbacks are fixed at construction, and the
 * renderer callbacks are handed unchanged to each thumbnail.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.norvator.app.core.NorvaTorVoiceParticipant
import ru.norvator.app.core.NorvaTorVoiceSessionState

/** Вторичные участники и аудио-only cards. */
internal class ActiveVoiceListContent(
    private val secondaryTracks: List<VoiceTrackRef>,
    private val audioOnlyParticipants: List<NorvaTorVoiceParticipant>,
    private val session: NorvaTorVoiceSessionState,
    private val focusedTrackKey: String,
    private val onPrepareRenderer: (TextureViewRenderer) -> Unit,
    private val onAttachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onDetachRenderer: (VideoTrack, TextureViewRenderer) -> Unit,
    private val onFocusTrack: (String) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Track items are added before audio-only items, so thumbnails always sit above the audio-only
     * cards.
     */
    override fun invoke(scope: LazyListScope) {
        // Items are keyed by each ref's key so they keep their identity as the list changes;
        // LazyList throws on a repeated key. The card whose key equals focusedTrackKey draws as
        // focused, and a tap reports that key to onFocusTrack.
        scope.items(
            items = secondaryTracks,
            key = { it.key },
        ) { ref ->
            VoiceThumbnailTrackCard(
                ref = ref,
                room = session.rtcRoom,
                isFocused = ref.key == focusedTrackKey,
                onClick = { onFocusTrack(ref.key) },
                onPrepareRenderer = onPrepareRenderer,
                onAttachRenderer = onAttachRenderer,
                onDetachRenderer = onDetachRenderer,
            )
        }
        // Audio-only cards are keyed by participant identity, which must likewise be unique within
        // the list.
        scope.items(
            items = audioOnlyParticipants,
            key = { it.identity },
        ) { participant ->
            VoiceAudioOnlyCard(participant = participant)
        }
    }
}
