// Stands in for the backend's WebSocket gateway, wss://app.example/gateway: sessions that identify
// with a session token, heartbeats, resume with replay of missed dispatches, presence and voice
// state, and the dispatches that StubState's changes produce.
//
// Frames are JSON text, {"op": ..., "d": ...}; dispatches add "t" (event name) and "s" (sequence).
// Client -> server:
//   {"op":"IDENTIFY","d":{"token":"…","presence":{status,since,afk,mobile,custom_status}?}}
//   {"op":"RESUME","d":{"token":"…","session_id":"…","seq":N}}
//   {"op":"HEARTBEAT","d":N|null}                  (N = last "s" seen)
//   {"op":"PRESENCE_UPDATE","d":{status,since,afk,mobile,custom_status}}
//   {"op":"VOICE_STATE_UPDATE","d":{guild_id,channel_id,self_mute,self_deaf,self_video,self_stream,viewer_stream_key,connection_id,is_mobile}}
// Server -> client:
//   {"op":"HELLO","d":{"heartbeat_interval":ms}}   first frame on every socket
//   {"op":"HEARTBEAT_ACK"}
//   {"op":"INVALID_SESSION","d":{"resumable":false}}  the client identifies afresh
//   {"op":"DISPATCH","t":NAME,"s":N,"d":{…}}
// Dispatch names: READY {user, session_id, guilds[] (roles, members, channels, voice_states),
//   private_channels[], relationships[], presences[], user_guild_settings[], user_settings,
//   favorites}, RESUMED {session_id}, GUILD_CREATE/UPDATE/DELETE, GUILD_MEMBER_ADD/UPDATE/REMOVE,
//   GUILD_ROLE_CREATE/UPDATE {guild_id, role}, GUILD_ROLE_DELETE {guild_id, role_id},
//   GUILD_BAN_ADD/REMOVE, CHANNEL_CREATE/UPDATE/DELETE, MESSAGE_CREATE/UPDATE, MESSAGE_DELETE
//   {id, channel_id, guild_id}, TYPING_START, PRESENCE_UPDATE, RELATIONSHIP_ADD/REMOVE,
//   VOICE_STATE_UPDATE, VOICE_SERVER_UPDATE {token, endpoint, connection_id, guild_id, channel_id},
//   USER_UPDATE, USER_SETTINGS_UPDATE (presence and appearance), USER_GUILD_SETTINGS_UPDATE,
//   USER_FAVORITES_UPDATE {user_id, revision, favorites}, CALL_UPDATE (the call state of
//   GET /channels/{c}/call/state plus push_version).
// A session outlives its socket: dispatches are kept (the last 500) and replayed on RESUME.
package ru.norvator.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class StubGateway(private val state: StubState) {
    class Session(val id: String, val token: String, val userId: String) {
        var seq = 0L
        val backlog = ArrayDeque<JSONObject>()
        var socket: WebSocket? = null
    }

    private val sessions = LinkedHashMap<String, Session>()
    /** Voice states by connection id. */
    val voiceStates = LinkedHashMap<String, JSONObject>()
    var heartbeatIntervalMs = 41_250L

    fun online(userId: String): Boolean = sessions.values.any { it.userId == userId && it.socket != null }

    fun dispatch(userIds: Collection<String>, type: String, payload: (String) -> JSONObject) {
        val targets = userIds.toSet()
        sessions.values.filter { it.userId in targets }.forEach { send(it, type, payload(it.userId)) }
    }

    private fun send(session: Session, type: String, payload: JSONObject) {
        val frame = JSONObject().put("op", "DISPATCH").put("t", type).put("s", ++session.seq).put("d", payload)
        session.backlog.addLast(frame)
        while (session.backlog.size > 500) session.backlog.removeFirst()
        session.socket?.send(frame.toString())
    }

    /** Drops every open socket (close code 4000); sessions stay resumable and keep collecting dispatches. */
    fun dropSockets() = synchronized(state.lock) {
        sessions.values.forEach { session -> session.socket?.close(4000, "Reconnect"); session.socket = null }
    }

    fun closeToken(token: String) {
        sessions.values.filter { it.token == token }.forEach { it.socket?.close(4004, "Session ended") }
        sessions.values.removeIf { it.token == token }
    }

    fun listener(): WebSocketListener = object : WebSocketListener() {
        var session: Session? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("op", "HELLO").put("d", JSONObject().put("heartbeat_interval", heartbeatIntervalMs)).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(state.lock) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: run { webSocket.close(4002, "Decode error"); return }
            val d = frame.optJSONObject("d") ?: JSONObject()
            when (frame.optString("op")) {
                "HEARTBEAT" -> webSocket.send("{\"op\":\"HEARTBEAT_ACK\"}")
                "IDENTIFY" -> identify(webSocket, d)
                "RESUME" -> {
                    val previous = sessions[d.optString("session_id")]?.takeIf { it.token == d.optString("token") && state.tokens[it.token] != null }
                    if (previous == null) {
                        webSocket.send(JSONObject().put("op", "INVALID_SESSION").put("d", JSONObject().put("resumable", false)).toString())
                        return@synchronized
                    }
                    previous.socket?.cancel()
                    previous.socket = webSocket
                    session = previous
                    previous.backlog.filter { it.optLong("s") > d.optLong("seq") }.forEach { webSocket.send(it.toString()) }
                    send(previous, "RESUMED", JSONObject().put("session_id", previous.id))
                }
                "PRESENCE_UPDATE" -> session?.let { current ->
                    val user = state.users[current.userId] ?: return@let
                    user.status = d.optString("status", user.status)
                    user.settings.put("status", user.status).put("custom_status", d.opt("custom_status") ?: JSONObject.NULL)
                    state.presenceChanged(user)
                }
                "VOICE_STATE_UPDATE" -> session?.let { voiceStateUpdate(it, d) }
                else -> webSocket.close(4001, "Unknown opcode")
            }
        } }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            detach(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = detach(webSocket)

        private fun detach(webSocket: WebSocket) = synchronized(state.lock) {
            val current = session?.takeIf { it.socket === webSocket } ?: return@synchronized
            current.socket = null
            state.users[current.userId]?.takeIf { !online(it.id) }?.let(state::presenceChanged)
        }

        private fun identify(webSocket: WebSocket, d: JSONObject) {
            val token = d.optString("token")
            val user = state.tokens[token]?.let(state.users::get) ?: run { webSocket.close(4004, "Authentication failed"); return }
            val fresh = Session(state.hex(16), token, user.id)
            fresh.socket = webSocket
            sessions[fresh.id] = fresh
            session = fresh
            d.optJSONObject("presence")?.let { presence ->
                user.status = presence.optString("status", user.status)
                user.settings.put("status", user.status)
            }
            val guilds = state.guilds.values.filter { user.id in it.members }
            val related = state.audienceOf(user.id).mapNotNull(state.users::get)
            send(fresh, "READY", JSONObject()
                .put("v", 1)
                .put("user", user.json(self = true))
                .put("session_id", fresh.id)
                .put("guilds", JSONArray(guilds.map { state.readyGuild(it, user.id) }))
                .put("private_channels", JSONArray(state.channels.values.filter { user.id in it.recipients }.map(state::channelJson)))
                .put("relationships", JSONArray(state.relationships[user.id].orEmpty().keys.mapNotNull { state.relationshipJson(user.id, it) }))
                .put("presences", JSONArray(related.map(state::presenceJson)))
                .put("user_guild_settings", JSONArray(user.guildSettings.values.toList()))
                .put("user_settings", user.settings)
                .put("favorites", state.favoritesJson(user)))
            state.presenceChanged(user)
        }
    }

    private fun voiceStateUpdate(session: Session, d: JSONObject) {
        val user = state.users[session.userId] ?: return
        val channelId = d.str("channel_id")
        val previous = d.str("connection_id")?.let(voiceStates::get)?.takeIf { it.optString("user_id") == user.id }
        if (channelId == null) {
            val left = previous ?: voiceStates.values.lastOrNull { it.optString("user_id") == user.id && it.optString("session_id") == session.id } ?: return
            voiceStates.remove(left.optString("connection_id"))
            val gone = JSONObject(left.toString()).put("channel_id", JSONObject.NULL)
            dispatchVoice(left, gone)
            left.str("channel_id")?.let(state::voiceLeft)
            return
        }
        val channel = state.channels[channelId]?.takeIf { state.canView(it, user.id) } ?: return
        channel.guildId?.let(state.guilds::get)?.let { guild -> if (!state.permissions(guild, user.id, channel).testBit(20)) return }
        val connectionId = previous?.optString("connection_id") ?: state.hex(8)
        val voiceState = JSONObject().put("user_id", user.id).put("guild_id", channel.guildId ?: JSONObject.NULL)
            .put("channel_id", channel.id).put("session_id", session.id).put("connection_id", connectionId)
            .put("self_mute", d.optBoolean("self_mute")).put("self_deaf", d.optBoolean("self_deaf"))
            .put("self_video", d.optBoolean("self_video")).put("self_stream", d.optBoolean("self_stream"))
            .put("viewer_stream_key", d.str("viewer_stream_key") ?: JSONObject.NULL)
            .put("mute", false).put("deaf", false).put("suppress", false)
        voiceStates[connectionId] = voiceState
        dispatchVoice(previous, voiceState)
        if (previous?.str("channel_id") != channel.id) {
            previous?.str("channel_id")?.let(state::voiceLeft)
            send(session, "VOICE_SERVER_UPDATE", JSONObject().put("token", StubVoiceRooms.grant(user.id, connectionId, channel.id)).put("endpoint", StubVoiceRooms.ENDPOINT)
                .put("connection_id", connectionId).put("guild_id", channel.guildId ?: JSONObject.NULL).put("channel_id", channel.id))
        }
    }

    /** Everyone who could see the old or the new channel learns of the change. */
    private fun dispatchVoice(previous: JSONObject?, current: JSONObject) {
        val audience = listOfNotNull(previous?.str("channel_id"), current.str("channel_id")).mapNotNull(state.channels::get)
            .flatMap(state::viewers).toSet()
        dispatch(audience, "VOICE_STATE_UPDATE") { current }
    }
}
