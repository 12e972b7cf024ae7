/*
 * Passes a LiveKit texture renderer to the view model's prepareVoiceRenderer, as a one-argument
 * function object.
 */
package ru.norvator.app.ui

import io.livekit.android.renderer.TextureViewRenderer

class PrepareVoiceRendererAction(
    private val viewModel: NorvaTorViewModel,
) : (TextureViewRenderer) -> Unit {
    override fun invoke(renderer: TextureViewRenderer) {
        viewModel.prepareVoiceRenderer(renderer)
    }
}
