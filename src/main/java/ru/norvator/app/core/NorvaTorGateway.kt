package ru.norvator.app.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ru.norvator.app.runtime.NorvaTorCrashReporter

/**
 * The live connection: one WebSocket at a time to the bootstrap's gatewayUrl. It identifies with
 * the session token, heartbeats at the interval HELLO gives, and after a drop reconnects with
 * backoff (1 s doubling to 30 s) and resumes the session, so no dispatch is lost; a session the
 * server no longer knows is identified afresh. Frames are JSON {"op", "d"}, dispatches add "t"
 * and "s" (the stub server's StubGateway lists them all).
 *
 * Every socket gets a new generation; dispatches carry it, and callbacks of an older socket are
 * ignored.
 */
class NorvaTorGateway(
    private val api: NorvaTorApi,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    // The heartbeat watches the connection, so reads wait without a timeout.
    private val client: OkHttpClient = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build(),
) {
    private val _status = MutableStateFlow(NorvaTorGatewayStatus())
    val status: StateFlow<NorvaTorGatewayStatus> = _status.asStateFlow()

    private val _dispatches = MutableSharedFlow<NorvaTorGatewayDispatch>(extraBufferCapacity = 256)
    val dispatches: SharedFlow<NorvaTorGatewayDispatch> = _dispatches.asSharedFlow()

    /** The generation of the newest socket. */
    @Volatile
    var socketGeneration = 0L
        private set

    /** The token the gateway is open for, or null when closed. */
    @Volatile
    var token: String? = null
        private set

    @Volatile
    private var socket: WebSocket? = null
    private var sessionId: String? = null
    private var sequence: Long? = null
    private var presence: NorvaTorPresenceSettings? = null
    private var heartbeat: Job? = null
    private var reconnect: Job? = null
    private var attempts = 0
    private var awaitingAck = false

    private val voiceQueue = NorvaTorGatewayVoiceQueue(isCurrentSocket = { it == socketGeneration }) { request ->
        send("VOICE_STATE_UPDATE", voiceStateGatewayPayload(request))
    }

    /** Opens the gateway for this token (a new session); an open gateway for another token is closed first. */
    @Synchronized
    fun connect(token: String) {
        // Open, opening or reconnecting for this token already.
        if (this.token == token && _status.value.state != NorvaTorGatewayConnectionState.Disconnected) return
        closeSocket()
        voiceQueue.clear()
        this.token = token
        sessionId = null
        sequence = null
        attempts = 0
        open(NorvaTorGatewayConnectionState.Connecting)
    }

    @Synchronized
    fun disconnect() {
        token = null
        sessionId = null
        sequence = null
        closeSocket()
        voiceQueue.clear()
        _status.value = NorvaTorGatewayStatus()
    }

    /** Sent once the socket is ready (after READY or RESUMED, and the target guild is available). */
    fun sendVoiceStateUpdate(request: NorvaTorVoiceStateUpdateRequest) {
        voiceQueue.submit(request)
    }

    /** Drops the session and opens a new socket that identifies afresh; returns that socket's generation. */
    @Synchronized
    fun restartFreshSession(): Long {
        sessionId = null
        sequence = null
        closeSocket()
        if (token != null) open(NorvaTorGatewayConnectionState.Reconnecting)
        return socketGeneration
    }

    /** Sends the presence now if a session is open, and with every later identify. */
    @Synchronized
    fun updatePresence(settings: NorvaTorPresenceSettings) {
        presence = settings
        if (sessionId != null) send("PRESENCE_UPDATE", settings.gatewayJson())
    }

    private fun send(op: String, d: Any?): Boolean =
        socket?.send(JSONObject().put("op", op).put("d", d ?: JSONObject.NULL).toString()) ?: false

    private fun closeSocket() {
        heartbeat?.cancel()
        reconnect?.cancel()
        socket?.close(1000, null)
        socket = null
        // Callbacks of the closed socket no longer match.
        socketGeneration += 1
    }

    private fun open(state: NorvaTorGatewayConnectionState) {
        val generation = ++socketGeneration
        _status.value = NorvaTorGatewayStatus(state, if (state == NorvaTorGatewayConnectionState.Connecting) "Connecting" else "Reconnecting")
        scope.launch {
            val url = runCatching {
                api.endpointPolicy.requireAllowed(api.bootstrap().gatewayUrl, NorvaTorEndpointPolicy.Purpose.Gateway)
            }.getOrElse { error ->
                synchronized(this@NorvaTorGateway) {
                    if (generation == socketGeneration) _status.value = NorvaTorGatewayStatus(message = error.message ?: "Gateway offline")
                }
                return@launch
            }
            synchronized(this@NorvaTorGateway) {
                if (generation != socketGeneration) return@launch
                socket = client.newWebSocket(Request.Builder().url(url).build(), Listener(generation))
            }
        }
    }

    private inner class Listener(private val generation: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@NorvaTorGateway) {
                if (generation == socketGeneration) voiceQueue.onSocketOpened(generation)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            val dispatch = synchronized(this@NorvaTorGateway) {
                if (generation != socketGeneration) return
                handle(frame)
            } ?: return
            // Emitted outside the lock so a collector may call back into the gateway; a full
            // buffer holds this socket's reader until collectors catch up, keeping the order.
            if (!_dispatches.tryEmit(dispatch)) runBlocking { _dispatches.emit(dispatch) }
        }

        private fun handle(frame: JSONObject): NorvaTorGatewayDispatch? {
            val d = frame.optJSONObject("d") ?: JSONObject()
            when (frame.optString("op")) {
                "HELLO" -> {
                    startHeartbeat(d.optLong("heartbeat_interval", 41_250L))
                    val resumable = sessionId != null && sequence != null
                    if (resumable) {
                        send("RESUME", JSONObject().put("token", token).put("session_id", sessionId).put("seq", sequence))
                    } else identify()
                }
                "HEARTBEAT_ACK" -> awaitingAck = false
                "HEARTBEAT" -> send("HEARTBEAT", sequence)
                "INVALID_SESSION" -> {
                    sessionId = null
                    sequence = null
                    identify()
                }
                "DISPATCH" -> {
                    if (frame.has("s")) sequence = frame.optLong("s")
                    val type = frame.optString("t")
                    when (type) {
                        "READY" -> {
                            sessionId = d.optString("session_id").takeIf(String::isNotBlank)
                            connected()
                            val guilds = d.optJSONArray("guilds")
                            val available = (0 until (guilds?.length() ?: 0)).mapNotNull { guilds?.optJSONObject(it) }
                                .filter { !it.optBoolean("unavailable") }.map { it.optString("id") }.toSet()
                            voiceQueue.onReady(generation, sessionId, available)
                        }
                        "RESUMED" -> {
                            connected()
                            voiceQueue.onResumed(generation, sessionId)
                        }
                        "GUILD_CREATE" -> voiceQueue.onGuildAvailability(generation, d.optString("id"), !d.optBoolean("unavailable"))
                        "GUILD_DELETE" -> voiceQueue.onGuildAvailability(generation, d.optString("id"), false)
                    }
                    return NorvaTorGatewayDispatch(type, d, generation)
                }
            }
            return null
        }

        private fun identify() {
            send("IDENTIFY", JSONObject().put("token", token).apply { presence?.let { put("presence", it.gatewayJson()) } })
        }

        private fun connected() {
            attempts = 0
            _status.value = NorvaTorGatewayStatus(NorvaTorGatewayConnectionState.Connected, "Connected")
        }

        private fun startHeartbeat(intervalMs: Long) {
            heartbeat?.cancel()
            awaitingAck = false
            heartbeat = scope.launch {
                while (true) {
                    delay(intervalMs)
                    synchronized(this@NorvaTorGateway) {
                        if (generation != socketGeneration) return@launch
                        // No answer to the last heartbeat: the connection is dead, drop it.
                        if (awaitingAck) {
                            socket?.cancel()
                            return@launch
                        }
                        awaitingAck = true
                        send("HEARTBEAT", sequence)
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            dropped(null, t.message.orEmpty())
        }

        private fun dropped(code: Int?, reason: String) {
            synchronized(this@NorvaTorGateway) {
                if (generation != socketGeneration) return
                NorvaTorCrashReporter.log("gateway", "socket $generation dropped: ${code ?: "failure"} $reason")
                heartbeat?.cancel()
                socket = null
                voiceQueue.onDisconnected(generation)
                // The server refused the token: reconnecting would be refused again.
                if (code == 4004 || token == null) {
                    token = null
                    sessionId = null
                    _status.value = NorvaTorGatewayStatus(message = reason.ifBlank { "Gateway offline" })
                    return
                }
                val wait = 1_000L shl attempts.coerceAtMost(5)
                attempts += 1
                _status.value = NorvaTorGatewayStatus(NorvaTorGatewayConnectionState.Reconnecting, "Reconnecting")
                reconnect = scope.launch {
                    delay(wait.coerceAtMost(30_000L))
                    synchronized(this@NorvaTorGateway) {
                        if (generation == socketGeneration && token != null) open(NorvaTorGatewayConnectionState.Reconnecting)
                    }
                }
            }
        }
    }
}

/**
 * Ids are sent as JSON numbers. A missing or non-numeric id becomes an explicit JSON null rather
 * than being left out.
 */
internal fun voiceStateGatewayPayload(request: NorvaTorVoiceStateUpdateRequest): JSONObject =
    JSONObject()
        .put("guild_id", request.guildId?.toLongOrNull() ?: JSONObject.NULL)
        .put("channel_id", request.channelId?.toLongOrNull() ?: JSONObject.NULL)
        .put("self_mute", request.selfMute)
        .put("self_deaf", request.selfDeaf)
        .put("self_video", request.selfVideo)
        .put("self_stream", request.selfStream)
        .put("viewer_stream_key", request.viewerStreamKey ?: JSONObject.NULL)
        .put("connection_id", request.connectionId)
        .put("is_mobile", true)
