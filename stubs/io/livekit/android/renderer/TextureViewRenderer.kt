// Stand-in for livekit-android's video view (see stubs/io/livekit/android/LiveKit.kt): a plain
// TextureView that records the frames' source instead of drawing them.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), VideoSink {
    var initialized = false
    var mirrored = false
        private set

    override fun onFrame(frame: VideoFrame) {}

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {
        initialized = false
    }
}
