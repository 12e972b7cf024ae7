// Stand-in for livekit-android's entry point, on the test class path only (stubs/, ahead of the real
// library's classes): no WebRTC engine and no media. Rooms it creates join the stub server's voice rooms
// (ru.norvator.stub.StubVoiceRooms). Members keep the real library's names and signatures.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(options)
}
