/*
 * Handles the end of a screen capture as a callback that takes an optional cause. It acts only
 * while the room and capture generation still pass the manager's current-share check. It then
 * bumps the manager's screen share generation, turns self streaming off, sets an error message,
 * refreshes the session from the room and pushes the voice state.
 */
package ru.norvator.app.core

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.update
import ru.norvator.app.ui.l10n

internal class ScreenShareStopHandler(
  private val manager: NorvaTorVoiceManager,
  private val activeRoom: Room,
  private val captureGeneration: Long,
) : (Throwable?) -> Unit {
  override fun invoke(throwable: Throwable?) {
    if (!manager.isCurrentScreenShare(activeRoom, captureGeneration)) return
    manager.screenShareGeneration += 1L
    val generation = manager.screenShareGeneration
    // A capture that ends while the room is reconnecting has to be started again by the user.
    if (activeRoom.state == Room.State.RECONNECTING) {
      manager.screenShareRestartRequired = true
    }
    manager._session.update {
      it.copy(
        selfStreaming = false,
        errorMessage =
          when {
            // The restart flag outranks the throwable's message, and this handler never clears the
            // flag, so one left set earlier still wins.
            manager.screenShareRestartRequired ->
              l10n("После восстановления соединения начните демонстрацию экрана заново.")
            throwable != null -> throwable.message
            else -> null
          },
      )
    }
    manager.refreshSessionFromRoom(activeRoom)
    manager.pushCurrentVoiceState()
  }
}
