/*
 * Builds, posts and cancels the app's Android notifications for chat messages and incoming calls.
 * Each posting path checks a push session, creates the two notification channels, and builds a
 * notification whose tap opens MainActivity at a channel URI. Inside
 * NorvaTorPushLedger.withCurrentSession it then records the tag in a private SharedPreferences set
 * and posts through NorvaTorNotificationPublisher. Messages use tag "message:<channelId>" with id
 * 1 and calls use "call:<channelId>" with id 2, so a newer post for the same channel replaces the
 * older one. The clear methods cancel by those same tag and id pairs.
 */
package ru.norvator.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import ru.norvator.app.MainActivity
import ru.norvator.app.R
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.push.NorvaTorPushActionReceiver
import ru.norvator.app.push.NorvaTorPushActions
import ru.norvator.app.push.NorvaTorPushEvent
import ru.norvator.app.push.NorvaTorPushLedger
import ru.norvator.app.push.NorvaTorPushSession
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.l10n

object NorvaTorNotifications {
    /**
     * Holds the "posted" string set: rememberTag adds to it and clearAll reads it and then removes
     * it.
     */
    private fun tagStore(context: Context) =
        context.getSharedPreferences("norvator-notification-tags", Context.MODE_PRIVATE)

    /**
     * Read, add, write: the set union makes a repeated tag a no-op, e.g. {"message:42"} plus
     * "call:7" gives both, and commit writes synchronously before posting continues.
     */
    internal fun rememberTag(context: Context, tag: String) {
        val store = tagStore(context)
        store.edit()
            .putStringSet("posted", store.getStringSet("posted", emptySet()).orEmpty() + tag)
            .commit()
    }

    /**
     * Called before every post; re-creating a channel that already exists with the same values
     * does nothing on Android, so repeating this is harmless.
     */
    private fun ensureChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                NotificationChannel(
                    "norvator-messages",
                    l10n("Новые сообщения"),
                    NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                    "norvator-calls",
                    l10n("Получение звонков"),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        )
    }

    private fun openChannel(context: Context, channelId: String, guildId: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The channel destination is carried in the intent data.
        intent.data = Uri.parse("https://chat.example/channels/${guildId ?: "@me"}/$channelId")
        return PendingIntent.getActivity(
            context,
            channelId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun message(
        context: Context,
        message: NorvaTorMessage,
        channel: NorvaTorChannel?,
        guildId: String? = null,
        session: NorvaTorPushSession? = NorvaTorPushSession.current(context)
    ) {
        // Nothing is shown without a push session.
        val session = session ?: return
        ensureChannels(context)
        // A channel with a guildId gets "author · channel name", e.g. "Ann · general"; a direct
        // channel or an unknown (null) channel gets only the author's display name.
        val title = if (channel?.guildId != null) {
            "${message.author.displayName} · ${channel.name.orEmpty()}"
        } else {
            message.author.displayName
        }
        // Blank content falls back to a localized placeholder that depends on whether there are
        // attachments; the result is cut to at most 512 characters.
        val body = message.content.ifBlank {
            l10n(if (message.attachments.isNotEmpty()) "Вложение" else "Новое сообщение")
        }.take(512)
        // The guild segment of the tap URI is chosen in this order: the channel's guildId, then
        // the guildId argument, then "@resolve" when the channel is null, otherwise "@me". For
        // example, a null channel with no guildId opens ".../channels/@resolve/<channelId>".
        val notification = NotificationCompat.Builder(context, "norvator-messages")
            .setSmallIcon(R.drawable.ic_norvator_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(
                openChannel(
                    context,
                    message.channelId,
                    channel?.guildId ?: guildId ?: if (channel == null) "@resolve" else "@me"
                )
            )
            .build()
        // The tag is stored before posting, so clearAll can still cancel it later. Any failure
        // while posting is swallowed by runCatching, and the tag stays recorded.
        NorvaTorPushLedger.withCurrentSession(context, session) {
            rememberTag(context, "message:${message.channelId}")
            runCatching {
                NorvaTorNotificationPublisher.post(context, "message:${message.channelId}", 1, notification)
            }
        }
    }

    /**
     * The current session must belong to currentUserId; a null currentUserId only matches a
     * session whose userId is also null.
     */
    fun incomingCall(context: Context, channel: NorvaTorChannel, currentUserId: String?) {
        // Only the session of the current user may show the call.
        val session = NorvaTorPushSession.current(context)
            ?.takeIf { it.userId == currentUserId } ?: return
        ensureChannels(context)
        // The system dismisses this plain call notification after 60 seconds, whether or not it
        // was answered.
        val notification = NotificationCompat.Builder(context, "norvator-calls")
            .setSmallIcon(R.drawable.ic_norvator_notification)
            .setContentTitle(channel.title(currentUserId))
            .setContentText(l10n("Входящий звонок · Нажмите, чтобы ответить"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setTimeoutAfter(60_000L)
            .setAutoCancel(true)
            .setContentIntent(openChannel(context, channel.id, null))
            .build()
        NorvaTorPushLedger.withCurrentSession(context, session) {
            rememberTag(context, "call:${channel.id}")
            runCatching {
                NorvaTorNotificationPublisher.post(context, "call:${channel.id}", 2, notification)
            }
        }
    }

    fun nativeIncomingCall(
        context: Context,
        channel: NorvaTorChannel,
        session: NorvaTorPushSession,
        event: NorvaTorPushEvent
    ) {
        // Nothing is posted if the session is no longer current or the event's expiresAt has
        // already been reached.
        if (!session.isCurrent(context) || event.expiresAt <= System.currentTimeMillis()) return
        ensureChannels(context)
        // The accept and open-call intents go to MainActivity and decline goes to the broadcast
        // receiver. If any of the three intents comes back null, the method returns without
        // posting.
        val accept = NorvaTorPushActions.intent(context, session, event, "ru.norvator.app.PUSH_ACCEPT")
            ?.setClass(context, MainActivity::class.java)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) ?: return
        val decline = NorvaTorPushActions.intent(context, session, event, "ru.norvator.app.PUSH_DECLINE")
            ?.setClass(context, NorvaTorPushActionReceiver::class.java) ?: return
        val openCall = NorvaTorPushActions.intent(context, session, event, "ru.norvator.app.PUSH_OPEN_CALL")
            ?.setClass(context, MainActivity::class.java)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) ?: return
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // All three PendingIntents share one request code. Decline is a broadcast rather than an
        // activity, and accept and open-call carry different actions, so they remain separate
        // PendingIntents.
        val acceptPending = PendingIntent.getActivity(context, event.eventId.hashCode(), accept, flags)
        val declinePending = PendingIntent.getBroadcast(context, event.eventId.hashCode(), decline, flags)
        val openCallPending = PendingIntent.getActivity(context, event.eventId.hashCode(), openCall, flags)
        // CallStyle.forIncomingCall requires a Person as the caller, built here from the channel's
        // title.
        val person = Person.Builder().setName(channel.title(session.userId)).setImportant(true).build()
        // The timeout is the time left until expiresAt, with a floor of 1 ms; for example, an
        // event expiring 30 s from now gives 30000.
        val notification = NotificationCompat.Builder(context, "norvator-calls")
            .setSmallIcon(R.drawable.ic_norvator_notification)
            .setContentTitle(channel.title(session.userId))
            .setContentText(l10n("Входящий звонок NorvaTor"))
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, declinePending, acceptPending))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter((event.expiresAt - System.currentTimeMillis()).coerceAtLeast(1L))
            .setFullScreenIntent(openCallPending, true)
            .setContentIntent(openCallPending)
            .setAutoCancel(false)
            .build()
        // The ledger's active call must carry this event's version. Otherwise the block returns
        // without remembering the tag or posting, so a stale event cannot override a newer one.
        NorvaTorPushLedger.withCurrentSession(context, session) {
            // Post only while this version of the call is still the active one.
            NorvaTorPushLedger.activeCall(context, session, event.eventId)
                ?.takeIf { it.first?.version == event.version } ?: return@withCurrentSession
            rememberTag(context, "call:${channel.id}")
            // Only a RuntimeException from posting the CallStyle version triggers the fallback;
            // the tag is already remembered either way.
            try {
                NorvaTorNotificationPublisher.post(context, "call:${channel.id}", 2, notification)
            } catch (error: RuntimeException) {
                // CallStyle could not be posted; fall back to plain action buttons.
                NorvaTorCrashReporter.log("push", "CallStyle unavailable: ${error.javaClass.simpleName}; posting call actions")
                // The fallback drops the CallStyle and the full-screen intent and offers decline
                // and answer as ordinary actions, reusing the same PendingIntents and the same tag
                // and id.
                val fallback = NotificationCompat.Builder(context, "norvator-calls")
                    .setSmallIcon(R.drawable.ic_norvator_notification)
                    .setContentTitle(channel.title(session.userId))
                    .setContentText(l10n("Входящий звонок NorvaTor"))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setTimeoutAfter((event.expiresAt - System.currentTimeMillis()).coerceAtLeast(1L))
                    .setContentIntent(openCallPending)
                    .setAutoCancel(false)
                    .addAction(0, l10n("Отклонить"), declinePending)
                    .addAction(0, l10n("Ответить"), acceptPending)
                    .build()
                // If the fallback also fails, the error is only logged and nothing is shown.
                runCatching {
                    NorvaTorNotificationPublisher.post(context, "call:${channel.id}", 2, fallback)
                }.onFailure {
                    NorvaTorCrashReporter.log("push", "Call notification unavailable: ${it.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Returns false when there is no current session; otherwise the ledger decides whether this
     * message is claimed in that session.
     */
    fun claimMessage(context: Context, channelId: String, messageId: String): Boolean =
        NorvaTorPushSession.current(context)?.let {
            NorvaTorPushLedger.claimMessage(context, it, channelId, messageId)
        } ?: false

    /**
     * Cancels every known message and call notification and then forgets the stored tags.
     */
    fun clearAll(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val store = tagStore(context)
        // Cancel both the remembered tags and those still shown by the system.
        val retained = store.getStringSet("posted", emptySet()).orEmpty() +
            manager.activeNotifications.mapNotNull { it.tag }
        // The id is derived from the prefix, 1 for "message:" and 2 for "call:", matching the
        // posts; tags with any other prefix are ignored.
        retained.filter { it.startsWith("message:") || it.startsWith("call:") }.forEach { tag ->
            manager.cancel(tag, if (tag.startsWith("message:")) 1 else 2)
        }
        store.edit().remove("posted").commit()
    }

    /**
     * Cancels the tag and id 1 pair that message() posts under, for this channel only.
     */
    fun clearChannel(context: Context, channelId: String) {
        NotificationManagerCompat.from(context).cancel("message:$channelId", 1)
    }

    /**
     * Cancels the tag and id 2 pair shared by incomingCall and nativeIncomingCall for this
     * channel.
     */
    fun clearCall(context: Context, channelId: String) {
        NotificationManagerCompat.from(context).cancel("call:$channelId", 2)
    }
}
