/*
 * Feeds each event from the room's flow to a collector bound to this room and generation.
 */
package ru.norvator.app.core

import io.livekit.android.room.Room

internal suspend fun NorvaTorVoiceManager.collectRoomEvents(activeRoom: Room, generation: Long) {
    activeRoom.events.events.collect(
        RoomEventCollector(this, activeRoom, generation),
    )
}
