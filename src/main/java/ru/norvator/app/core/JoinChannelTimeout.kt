/*
 * Thirty seconds after a join attempt starts, marks it Failed if nothing has answered it, after
 * first tearing down and restarting the gateway session.
 */
package ru.norvator.app.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import ru.norvator.app.ui.l10n

internal suspend fun NorvaTorVoiceManager.failUnansweredJoin(attemptId: Long) {
    delay(30_000)
    // A newer attempt or any state other than WaitingForServer means the join was answered or
    // superseded.
    val retryState = activeAttemptId == attemptId &&
        _session.value.connectionState == NorvaTorVoiceConnectionState.WaitingForServer
    if (!retryState) return

    disconnectInternal(notifyServer = true, resetState = false)
    joinCoordinator.awaitFreshSession(gateway.restartFreshSession())
    _session.update {
        it.copy(
            connectionState = NorvaTorVoiceConnectionState.Failed,
            errorMessage = l10n("Сервер не ответил на подключение. Попробуйте ещё раз."),
        )
    }
}
