/*
 * Hands a LiveKit video track and its texture renderer to the view model's detachVoiceRenderer, as
 * a function object.
 */
package ru.norvator.app.ui

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class DetachVoiceRendererAction(
    private val viewModel: NorvaTorViewModel,
) : (VideoTrack, TextureViewRenderer) -> Unit {
    override fun invoke(track: VideoTrack, renderer: TextureViewRenderer) {
        viewModel.detachVoiceRenderer(track, renderer)
    }
}
