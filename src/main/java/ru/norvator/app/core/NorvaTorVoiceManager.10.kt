/*
 * Holds the voice session state and the native screen captures of a voice call using LiveKit rooms
 * and tracks. Endpoints are rewritten into WebSocket URLs before use, and the screen-share
 * notification gives the user a way back into MainActivity and a broadcast action to stop sharing.
 * Each NativeScreenCapture wraps one screencast track in one room for one generation. It is
 * registered in ownedScreenCaptures and removes itself from that map when disposed.
 */
package ru.norvator.app.core

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import java.io.Closeable
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import ru.norvator.app.MainActivity
import ru.norvator.app.background.DiscoruServiceActionReceiver

class NorvaTorVoiceManager(
    private val application: Application,
) : Closeable {
    /**
     * Current session snapshot; effectiveConnectionId reads it by default.
     */
    private val _session = MutableStateFlow(NorvaTorVoiceSessionState())
    /**
     * Fallback connection id, used only when the session state carries none.
     */
    private var serverConnectionId: String? = null
    /**
     * Keyed by track identity so a disposed capture can remove exactly its own entry.
     */
    private val ownedScreenCaptures = mutableMapOf<Track, NativeScreenCapture>()

    // Falls back to a plain wss:// prefix when the endpoint cannot be parsed as a URI.
    private fun normalizeLiveKitEndpoint(endpoint: String): String {
        val trimmed = endpoint.trim()
        if (trimmed.isBlank()) return trimmed

        // Any URI parse exception yields null here and sends the input to the prefix-based
        // fallback below.
        val normalized = runCatching {
            val uri = URI(trimmed)
            val host = uri.host?.lowercase().orEmpty()
            val path = uri.rawPath.orEmpty().ifBlank { "/livekit" }
            val query = uri.rawQuery?.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
            val portSuffix =
                if (
                    uri.port > 0 &&
                    !(uri.scheme.equals("http", ignoreCase = true) && uri.port == 80) &&
                    !(uri.scheme.equals("https", ignoreCase = true) && uri.port == 443) &&
                    !(uri.scheme.equals("ws", ignoreCase = true) && uri.port == 80) &&
                    !(uri.scheme.equals("wss", ignoreCase = true) && uri.port == 443)
                ) {
                    ":${uri.port}"
                } else {
                    ""
                }

            if (host.isNotBlank()) {
                when {
                    // These listed hosts are always forced to wss, whatever scheme was given.
                    host == "voice.example" || host == "www.voice.example" || host == "canary.voice.example" ->
                        "wss://$host$portSuffix$path$query"

                    uri.scheme.equals("http", ignoreCase = true) -> "ws://$host$portSuffix$path$query"
                    uri.scheme.equals("https", ignoreCase = true) -> "wss://$host$portSuffix$path$query"
                    // A parsed URI with a host but no scheme is assumed to be secure.
                    uri.scheme.isNullOrBlank() -> "wss://$host$portSuffix$path$query"
                    else -> trimmed
                }
            } else {
                // Without a parsed host, such as for an opaque URI, the trimmed text is kept
                // unchanged.
                trimmed
            }
        }.getOrNull()

        if (normalized != null) return normalized

        return when {
            trimmed.startsWith("ws://", ignoreCase = true) ->
                "wss://" + trimmed.removePrefix("ws://").removePrefix("WS://")

            trimmed.startsWith("http://", ignoreCase = true) ->
                "wss://" + trimmed.removePrefix("http://").removePrefix("HTTP://")

            trimmed.startsWith("https://", ignoreCase = true) ->
                "wss://" + trimmed.removePrefix("https://").removePrefix("HTTPS://")

            else -> "wss://$trimmed"
        }
    }

    private fun buildScreenShareNotification(channelName: String?): Notification {
        // The channel must exist before a notification is posted to it on Android 8 and later.
        // Recreating an existing channel id is harmless.
        ensureNotificationChannel()
        val openIntent = Intent(application, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Distinct request codes keep the open and stop PendingIntents from replacing each other
        // under FLAG_UPDATE_CURRENT.
        val openPendingIntent = PendingIntent.getActivity(
            application,
            4201,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The receiver is expected to match this action string to end the share.
        val stopIntent = Intent(application, DiscoruServiceActionReceiver::class.java).apply {
            action = "ru.norvator.app.action.STOP_SHARING"
        }
        val stopPendingIntent = PendingIntent.getBroadcast(
            application,
            4202,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing, so the user cannot swipe it away while the share is live.
        return NotificationCompat.Builder(application, SCREEN_SHARE_CHANNEL_ID)
            .setSmallIcon(ru.norvator.app.R.drawable.ic_norvator_notification)
            .setOngoing(true)
            .setContentTitle("Screen share is live")
            .setContentText(channelName ?: "Vexa voice session")
            .setContentIntent(openPendingIntent)
            .addAction(0, "Stop sharing", stopPendingIntent)
            .build()
    }

    private fun ensureNotificationChannel() {
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            SCREEN_SHARE_CHANNEL_ID,
            "Демонстрация экрана Vexa",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Уведомления об активной демонстрации экрана Vexa"
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Prefers the id from the given state and falls back to serverConnectionId.
     */
    private fun effectiveConnectionId(state: NorvaTorVoiceSessionState = _session.value): String? =
        state.connectionId ?: serverConnectionId

    companion object {
        private const val SCREEN_SHARE_CHANNEL_ID = "norvator-screen-share"
        /**
         * Group 1 is the user id and group 2 is the optional connection id. "u:42:c:abc" gives
         * "42" and "abc", while "u:42" gives "42" and null.
         */
        private val identityRegex = Regex("""^u:([^:]+)(?::c:([^:]+))?$""")

        /**
         * Returns null for identities that do not match fully and for blank groups.
         */
        private fun extractUserId(identity: String): String? =
            identityRegex.matchEntire(identity)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }

        fun extractConnectionId(identity: String): String? =
            identityRegex.matchEntire(identity)?.groupValues?.getOrNull(2)?.takeIf { it.isNotBlank() }
    }

    /**
     * Life cycle: prepared marks it ready, preparationFinished releases awaitPreparation, publish
     * and unpublish toggle the room publication, and stopCapture and dispose end it. The disposed
     * and stopped flags only ever go from false to true.
     */
    private inner class NativeScreenCapture(
        val activeRoom: Room,
        val track: LocalScreencastVideoTrack,
        val generation: Long,
    ) : NorvaTorScreenShareDemand.Capture {
        override var ready = false
            private set
        private var disposed = false
        private var stopped = false
        /**
         * Completes once, so later awaitPreparation calls return at once.
         */
        private val preparation = CompletableDeferred<Unit>()
        private val publicationLifetime = NorvaTorScreenSharePublicationLifetime()

        /**
         * Live only while prepared, not stopped or disposed, and the track is enabled.
         */
        override val live: Boolean
            get() = ready && !stopped && !disposed && track.enabled

        /**
         * Published only when the room's screen-share publication holds this very track. Reading
         * this property also retains that publication.
         */
        override val published: Boolean
            get() = (activeRoom.localParticipant
                .getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.takeIf { it.track === track }
                ?.also { activePublication ->
                    rememberPublication(activePublication)
                } != null

        fun prepared() {
            ready = true
        }

        fun preparationFinished() {
            preparation.complete(Unit)
        }

        override suspend fun awaitPreparation() {
            preparation.await()
        }

        /** Only publications of this capture's own track are retained. */
        fun rememberPublication(value: LocalTrackPublication) {
            // Reference equality, so a publication of another capture's track is ignored.
            if (value.track !== track) return
            publicationLifetime.retain { value }
        }

        override suspend fun publish(): Boolean {
            // A stale generation, a capture that is not live, a lack of permission or a room that
            // is not connected all return false before anything is published.
            if (!isCurrentScreenShare(activeRoom, generation) || !live) return false
            if (!sourcePermitted(activeRoom, Track.Source.SCREEN_SHARE)) return false
            if (activeRoom.state != Room.State.CONNECTED) return false
            val published = activeRoom.localParticipant.publishVideoTrack(track)
            (activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.let(::rememberPublication)
            return published
        }

        override fun unpublishPreservingCapture() {
            if (disposed) return
            (activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.let(::rememberPublication)
            // stopOnUnpublish = false keeps the capture running so it can be published again.
            activeRoom.localParticipant.unpublishTrack(track, stopOnUnpublish = false)
        }

        override fun stopCapture() {
            // The flags are set first so live turns false before the publication is stopped.
            stopped = true
            track.enabled = false
            (activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) as? LocalTrackPublication)
                ?.let(::rememberPublication)
            publicationLifetime.stop()
            // The track is stopped only if preparation had succeeded.
            if (ready) track.stop()
        }

        override fun dispose() {
            // Guard so repeated dispose calls stop and dispose the track only once.
            if (disposed) return
            disposed = true
            ownedScreenCaptures.remove(track)
            // Stop failures are swallowed so that dispose still runs.
            runCatching { track.stop() }
            track.dispose()
        }
    }

}
