/*
 * Forwards a LiveKit video track and its texture renderer to the view model's attachVoiceRenderer,
 * as a function object.
 */
package ru.norvator.app.ui

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class AttachVoiceRendererAction(
    private val viewModel: NorvaTorViewModel,
) : (VideoTrack, TextureViewRenderer) -> Unit {
    override fun invoke(track: VideoTrack, renderer: TextureViewRenderer) {
        viewModel.attachVoiceRenderer(track, renderer)
    }
}
