package ru.norvator.app.ui

import java.io.IOException
import ru.norvator.app.core.reportMessage
import ru.norvator.app.core.reportUser
import ru.norvator.app.core.requestAccountDeletion
import ru.norvator.app.core.requestSudoSmsCode

// Reports and account deletion. The dialogs show what these throw and stay open.

private fun NorvaTorViewModel.safetyToken(): String =
    sessionStore.readToken() ?: throw IOException(l10n("Войдите в аккаунт снова."))

suspend fun NorvaTorViewModel.reportUser(userId: String, category: String, additionalInfo: String) =
    api.reportUser(safetyToken(), userId, category, additionalInfo)

suspend fun NorvaTorViewModel.reportMessage(channelId: String, messageId: String, category: String, additionalInfo: String) =
    api.reportMessage(safetyToken(), channelId, messageId, category, additionalInfo)

/**
 * Asks the server to delete the account (it happens after 14 days), then signs out here.
 */
suspend fun NorvaTorViewModel.deleteCurrentAccount(password: String?, mfaMethod: String?, mfaCode: String?) {
    api.requestAccountDeletion(safetyToken(), password, mfaMethod, mfaCode)
    logout()
}

suspend fun NorvaTorViewModel.requestDeleteSmsCode() = api.requestSudoSmsCode(safetyToken())
