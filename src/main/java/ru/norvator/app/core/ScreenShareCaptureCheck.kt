/*
 * A callable check that asks the manager whether this room and capture generation are still
 * current.
 */
package ru.norvator.app.core

import io.livekit.android.room.Room

internal class ScreenShareCaptureCheck(
    private val manager: NorvaTorVoiceManager,
    private val activeRoom: Room,
    private val captureGeneration: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = manager.isCurrentScreenShare(activeRoom, captureGeneration)
}
