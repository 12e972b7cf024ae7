/*
 * Renders a message attachment in one of three ways and opens it full screen on request.
 * NorvaTorChatAttachment chooses a preview, a player card or a name button from the content type
 * and the voice and audio flags, and every variant passes the attachment to onOpenMedia. The voice
 * card builds one MediaPlayer per playable uri inside a DisposableEffect. Its prepared, playing
 * and error flags live in remembered state that the player's listeners write and the button and
 * label read. NorvaTorMediaViewer puts an image or a video between a title bar and the export
 * actions.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import android.media.MediaPlayer
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.norvator.app.core.NorvaTorMessageAttachment

/** An attachment in a message: an image as a preview, voice and audio as a player, anything else by its name; a tap opens it. */
@Composable
internal fun NorvaTorChatAttachment(
    attachment: NorvaTorMessageAttachment,
    onOpenMedia: (NorvaTorMessageAttachment) -> Unit,
) {
    // startsWith is case-sensitive, so "image/png" gets the preview and "IMAGE/PNG" does not; a
    // null content type also skips this branch.
    if (attachment.contentType?.startsWith("image/") == true) {
        // The preview fills the width but is capped at 240dp high, and a tap anywhere on it opens
        // the attachment.
        AsyncImage(
            model = attachment.url,
            contentDescription = attachment.filename,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { onOpenMedia(attachment) },
        )
    } else if (attachment.isVoiceMessage || attachment.isAudio) {
        // The whole card is clickable as well, so a tap outside its own controls also reaches
        // onOpenMedia.
        NorvaTorVoiceAttachmentCard(attachment, Modifier.fillMaxWidth().clickable { onOpenMedia(attachment) })
    } else {
        // Every other attachment is shown by name only, including one with no content type that is
        // neither voice nor audio.
        TextButton(onClick = { onOpenMedia(attachment) }) { Text(attachment.filename) }
    }
}

/** A voice message or audio file played in place: play and pause once its player is prepared, or why it can't load. */
@Composable
internal fun NorvaTorVoiceAttachmentCard(attachment: NorvaTorMessageAttachment, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // media.uri drives the player effect below; media.error is shown in place of the filename.
    val media = rememberNorvaTorPlayableMedia(attachment)
    // These four states are remembered without keys, so they are shared by the effect, the
    // player's listeners and the button, and they persist across recompositions.
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val playingState = remember { mutableStateOf(false) }
    val preparedState = remember { mutableStateOf(false) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    // Keyed on the uri: a new uri disposes the old effect and builds a fresh player, and a null
    // uri creates no player.
    DisposableEffect(media.uri) {
        val uri = media.uri ?: return@DisposableEffect onDispose {}
        val player = MediaPlayer()
        // The listeners are attached before prepareAsync so that neither the prepared nor the
        // completion callback can be missed; prepared only turns true once asynchronous
        // preparation has finished.
        player.setOnPreparedListener { preparedState.value = true }
        player.setOnCompletionListener { playingState.value = false }
        // An error from a previous uri is cleared before the new source is tried.
        loadErrorState.value = null
        // setDataSource and prepareAsync can throw; the failure records a localized message, and
        // the player is still stored and handed to disposal.
        runCatching { player.setDataSource(context, uri); player.prepareAsync() }
            .onFailure { loadErrorState.value = l10n("Не удалось загрузить вложение.") }
        playerState.value = player
        // Whatever VoicePlayerDisposable returns becomes this effect's dispose result, which runs
        // when the uri changes or the card leaves composition.
        VoicePlayerDisposable(this, player, playerState)
    }
    Row(modifier.testTag("voice-attachment-${attachment.id}"), verticalAlignment = Alignment.CenterVertically) {
        // The button is built from the shared states and the RowScope, then invoked at once as a
        // composable.
        VoiceAttachmentButton(playerState, playingState, this, preparedState)()
        // A media error takes precedence over a load error; with neither, the filename is shown in
        // the default colour.
        val error = media.error ?: loadErrorState.value
        Text(error ?: attachment.filename, color = if (error != null) MaterialTheme.colorScheme.error else Color.Unspecified)
    }
}

/** The opened attachment over the whole screen, with saving and sharing it. */
@Composable
internal fun NorvaTorMediaViewer(
    attachment: NorvaTorMessageAttachment,
    onDismiss: () -> Unit,
) {
    NorvaTorFullscreenDialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxSize().background(Color.Black).testTag("media-viewer")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(attachment.filename, color = Color.White, modifier = Modifier.weight(1f).padding(12.dp))
                TextButton(onClick = onDismiss) { Text(l10n("Закрыть")) }
            }
            // The weight gives the media area all the height left between the title row and the
            // export actions; any type other than image or video leaves it empty.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (attachment.contentType?.startsWith("image/") == true) {
                    AsyncImage(model = attachment.url, contentDescription = attachment.filename, modifier = Modifier.fillMaxWidth())
                } else if (attachment.contentType?.startsWith("video/") == true) {
                    val media = rememberNorvaTorPlayableMedia(attachment)
                    media.error?.let { Text(it, color = Color.White) }
                    // The AndroidView factory runs once per view, so the VideoView starts playing
                    // the uri it was built with.
                    media.uri?.let { uri ->
                        AndroidView({ VideoView(it).apply { setMediaController(MediaController(it)); setVideoURI(uri); start() } }, Modifier.fillMaxWidth())
                    }
                }
            }
            NorvaTorFileExportActions(attachment)
        }
    }
}
