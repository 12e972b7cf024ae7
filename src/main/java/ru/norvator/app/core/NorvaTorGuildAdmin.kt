/*
 * Wraps guild administration REST calls as extension functions on NorvaTorApi, built on its
 * requestObject, requestArray and requestWithoutBody helpers. fetchGuildAdministration gathers the
 * guild, members, channels and roles into one snapshot. The other functions each send a single
 * request to create, change or remove channels, roles, member roles, bans and channel permission
 * overwrites. Permission sets travel as decimal strings and are handled as BigInteger bit sets.
 * Every function takes the token as an argument, and no state is shared between them.
 */
package ru.norvator.app.core

import java.math.BigInteger

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs a bit index with its label. The indexes are not contiguous (19 and 31–36 are absent, for
 * example), so callers should walk this list rather than a numeric range, testing each index with
 * BigInteger.testBit.
 */
val norvaTorGuildPermissionLabels: List<Pair<Int, String>> = listOf(0 to "Создание приглашений", 1 to "Удалять участников из сервера", 2 to "Запрещать участникам вход", 3 to "Полный административный доступ", 4 to "Управление каналами", 5 to "Изменять параметры сервера", 6 to "Добавление реакций", 7 to "Читать историю действий", 8 to "Передавать голос с приоритетом", 9 to "Использование камеры и демонстрации экрана", 10 to "Доступ к просмотру каналов", 11 to "Отправка сообщений", 12 to "Отправлять сообщения с озвучиванием текста (TTS)", 13 to "Управление сообщениями", 14 to "Показывать предпросмотр ссылок", 15 to "Добавлять вложения", 16 to "Читать историю сообщений", 17 to "Использовать массовые упоминания", 18 to "Использовать эмодзи других серверов", 20 to "Подключаться к голосовым каналам", 21 to "Передавать голос", 22 to "Отключать микрофоны участников", 23 to "Отключать участникам прослушивание звука", 24 to "Переносить участников в другой канал", 25 to "Передача голоса по активности микрофона", 26 to "Изменять своё имя на сервере", 27 to "Изменять имена участников на сервере", 28 to "Управление ролями", 29 to "Управление вебхуками", 30 to "Управление эмодзи и стикерами", 37 to "Использовать стикеры других серверов", 40 to "Временно ограничивать общение участников", 43 to "Добавлять новые эмодзи и стикеры", 51 to "Закрепление сообщений", 52 to "Отправлять сообщения без замедления", 53 to "Выбирать другой голосовой регион")

/**
 * Parses a decimal permission string. Empty, non-numeric or negative input yields zero, so it
 * grants nothing. For example, "268435464" is 8 + 268435456, which sets bits 3 and 28.
 */
fun permissionBits(value: String): BigInteger = value.toBigIntegerOrNull()?.takeIf { it.signum() >= 0 } ?: BigInteger.ZERO

/**
 * getJSONObject throws JSONException if any element is not an object, so one malformed entry fails
 * the whole conversion.
 */
fun JSONArray.adminObjects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Duplicate ids collapse into one entry.
 */
fun JSONArray.adminIds(): Set<String> = (0 until length()).map { getString(it) }.toSet()

/**
 * A blank value or the literal text "null" counts as missing. The function then falls back to
 * username, or to a fixed placeholder if that is absent too.
 */
fun JSONObject.adminName(): String = optString("global_name").takeIf { it.isNotBlank() && it != "null" } ?: optString("username", "Участник сервера")

/**
 * Members and channels are fetched alongside the guild. Inside coroutineScope, a failure in any
 * request cancels the others and propagates to the caller.
 */
suspend fun NorvaTorApi.fetchGuildAdministration(token: String, guildId: String, userId: String): NorvaTorGuildAdminSnapshot = coroutineScope {
    val guildRequest = async { requestObject("/guilds/$guildId", method = "GET", token = token) }
    val membersRequest = async { requestArray("/guilds/$guildId/members", "GET", token).adminObjects() }
    val channelsRequest = async { requestArray("/guilds/$guildId/channels", "GET", token).adminObjects() }
    // The guild is awaited first because owner_id and permissions decide where roles come from.
    // Meanwhile, the member and channel requests keep running.
    val guild = guildRequest.await()
    val ownID = guild.optString("owner_id")
    val bits = permissionBits(guild.optString("permissions"))

    // Owners, administrators (bit 3) and role managers (bit 28) read roles from the server; others use the catalog
    val roles = if (ownID == userId || bits.testBit(3) || bits.testBit(28)) requestArray("/guilds/$guildId/roles", "GET", token).adminObjects() else NorvaTorGuildRoleCatalog.roles(token, guildId).orEmpty()

    // Roles are ordered by highest position first, with ties broken by comparing id strings.
    // Channels are ordered by ascending position, and the stable sort keeps server order for equal
    // positions. A missing position counts as 0.
    NorvaTorGuildAdminSnapshot(
        guild = guild,
        roles = roles.sortedWith(compareByDescending<JSONObject> { it.optInt("position") }.thenBy { it.getString("id") }),
        members = membersRequest.await(),
        channels = channelsRequest.await().sortedBy { it.optInt("position") },
        currentUserId = userId,
    )
}

suspend fun NorvaTorApi.updateGuildDetails(token: String, guildId: String, body: JSONObject): JSONObject = requestObject("/guilds/$guildId", method = "PATCH", token = token, body = body)

/**
 * A null channelId creates a channel with POST under the guild. Otherwise the channel is PATCHed
 * directly, and guildId is not used.
 */
suspend fun NorvaTorApi.saveGuildChannel(token: String, guildId: String, channelId: String?, body: JSONObject): JSONObject = requestObject(
    if (channelId == null) "/guilds/$guildId/channels" else "/channels/$channelId",
    method = if (channelId == null) "POST" else "PATCH",
    token = token,
    body = body,
)

suspend fun NorvaTorApi.deleteGuildChannel(token: String, channelId: String) {
    requestWithoutBody("/channels/$channelId", "DELETE", token)
}

suspend fun NorvaTorApi.leaveGuild(token: String, guildId: String) {
    requestWithoutBody("/users/@me/guilds/$guildId", "DELETE", token)
}

/**
 * A null roleId POSTs a new role to the collection. A non-null roleId PATCHes that role.
 */
suspend fun NorvaTorApi.saveGuildRole(token: String, guildId: String, roleId: String?, body: JSONObject): JSONObject = requestObject(
    "/guilds/$guildId/roles${roleId?.let { "/$it" }.orEmpty()}",
    method = if (roleId == null) "POST" else "PATCH",
    token = token,
    body = body,
)

suspend fun NorvaTorApi.deleteGuildRole(token: String, guildId: String, roleId: String) {
    requestWithoutBody("/guilds/$guildId/roles/$roleId", "DELETE", token)
}

/**
 * assigned = true adds the role with PUT, and false removes it with DELETE.
 */
suspend fun NorvaTorApi.setMemberRole(token: String, guildId: String, userId: String, roleId: String, assigned: Boolean) {
    requestWithoutBody("/guilds/$guildId/members/$userId/roles/$roleId", if (assigned) "PUT" else "DELETE", token)
}

suspend fun NorvaTorApi.kickGuildMember(token: String, guildId: String, userId: String) {
    requestWithoutBody("/guilds/$guildId/members/$userId", "DELETE", token)
}

/**
 * delete_message_days is 0, so the banned member's earlier messages are kept.
 */
suspend fun NorvaTorApi.banGuildMember(token: String, guildId: String, userId: String): JSONObject = requestObject("/guilds/$guildId/bans/$userId", method = "PUT", token = token, body = JSONObject().put("delete_message_days", 0))

suspend fun NorvaTorApi.guildBans(token: String, guildId: String): List<JSONObject> = requestArray("/guilds/$guildId/bans", "GET", token).adminObjects()

suspend fun NorvaTorApi.unbanGuildMember(token: String, guildId: String, userId: String) {
    requestWithoutBody("/guilds/$guildId/bans/$userId", "DELETE", token)
}

/**
 * allow and deny are written as decimal strings, the same form that permissionBits parses. type is
 * passed through unchanged.
 */
suspend fun NorvaTorApi.setChannelOverwrite(token: String, channelId: String, targetId: String, type: Int, allow: BigInteger, deny: BigInteger): JSONObject = requestObject(
    "/channels/$channelId/permissions/$targetId",
    method = "PUT",
    token = token,
    body = JSONObject().put("type", type).put("allow", allow.toString()).put("deny", deny.toString()),
)

suspend fun NorvaTorApi.deleteChannelOverwrite(token: String, channelId: String, targetId: String) {
    requestWithoutBody("/channels/$channelId/permissions/$targetId", "DELETE", token)
}
