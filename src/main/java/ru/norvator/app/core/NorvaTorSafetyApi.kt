/*
 * Adds account-safety calls to NorvaTorApi: deleting the account, sending a sudo SMS code, and
 * reporting a user or a message. Each call is a POST sent with the caller's token. Optional fields
 * are left out of the JSON body when they are blank.
 */
package ru.norvator.app.core

import org.json.JSONObject

suspend fun NorvaTorApi.requestAccountDeletion(
    token: String,
    password: String? = null,
    mfaMethod: String? = null,
    mfaCode: String? = null
) {
    requestObject("/users/@me/delete", method = "POST", token = token, body = JSONObject().apply {
        if (!password.isNullOrBlank()) put("password", password)
        // The MFA fields are sent only as a pair; if either one is blank, neither is included.
        if (!mfaMethod.isNullOrBlank() && !mfaCode.isNullOrBlank()) { put("mfa_method", mfaMethod); put("mfa_code", mfaCode) }
    })
}

suspend fun NorvaTorApi.requestSudoSmsCode(token: String) {
    requestWithoutBody(
        "/users/@me/sudo/mfa/sms/send",
        "POST",
        token
    )
}

suspend fun NorvaTorApi.reportUser(token: String, userId: String, category: String, additionalInfo: String) {
    requestObject("/reports/user", method = "POST", token = token, body = JSONObject().apply {
        // Additional info is trimmed and left out when it is empty, and reportMessage below does
        // the same.
        put("user_id", userId); put("category", category); additionalInfo.trim().takeIf(String::isNotEmpty)?.let { put("additional_info", it) }
    })
}

suspend fun NorvaTorApi.reportMessage(token: String, channelId: String, messageId: String, category: String, additionalInfo: String) {
    requestObject("/reports/message", method = "POST", token = token, body = JSONObject().apply {
        put("channel_id", channelId); put("message_id", messageId); put("category", category); additionalInfo.trim().takeIf(String::isNotEmpty)?.let { put("additional_info", it) }
    })
}
