package ru.norvator.app.ui

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Сигналы об изменении облачных настроек внешнего вида: [refresh] выдаёт id пользователя-владельца,
 * переданный в [notifyOwner].
 */
object NorvaTorAppearanceCloudEvents {
    val refresh = MutableSharedFlow<String>(extraBufferCapacity = 16)

    fun notifyOwner(userId: String?) {
        if (userId.isNullOrBlank()) return
        // tryEmit never suspends: with no collectors, or sixteen unconsumed ids, this id is
        // dropped.
        refresh.tryEmit(userId)
    }
}
