/*
 * Shows a voice room's text chat in a full-height modal bottom sheet. It reads the saved token and
 * user id from NorvaTorSessionStore, then reloads the channel's messages every five seconds for as
 * long as that token stays the stored one. Sending goes through NorvaTorVoiceChatSendAction, which
 * is handed the same draft, busy, error and message states that the screen reads. Tapping media in
 * a message stores it in selectedAttachment, which opens NorvaTorMediaViewer until it is
 * dismissed.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageAttachment
import ru.norvator.app.core.NorvaTorSessionStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NorvaTorVoiceChatSheet(
    channelId: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val sessionStore = remember { NorvaTorSessionStore(context) }
    // Keyed on channelId, so the token is read again when the sheet switches channels. A null
    // token closes the sheet in the polling effect below.
    val token = remember(channelId) { sessionStore.readToken() }
    // A missing user id is passed on as an empty string.
    val currentUserId = remember(channelId) { sessionStore.readUserId().orEmpty() }
    val api = remember { NorvaTorApi() }
    val scope = rememberCoroutineScope()
    val messages = remember(channelId) { mutableStateOf<List<NorvaTorMessage>>(emptyList()) }
    val draft = remember(channelId) { mutableStateOf("") }
    // Not keyed on channelId, so the busy flag, error text and open attachment all carry over to a
    // new channel.
    val isBusy = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val selectedAttachment = remember { mutableStateOf<NorvaTorMessageAttachment?>(null) }

    selectedAttachment.value?.let { attachment ->
        NorvaTorMediaViewer(
            attachment = attachment,
            onDismiss = { selectedAttachment.value = null },
        )
    }

    // A change of channel or token cancels the running loop and starts a new one.
    LaunchedEffect(channelId, token) {
        val capturedToken = token ?: run {
            onDismiss()
            return@LaunchedEffect
        }
        // Poll the channel every 5 seconds while the session token is unchanged.
        while (capturedToken == sessionStore.readToken()) {
            try {
                val loaded = api.fetchMessages(capturedToken, channelId, currentUserId)
                // The token is checked again after the suspending fetch. If it changed meanwhile,
                // the loaded list is dropped and polling ends.
                if (capturedToken != sessionStore.readToken()) return@LaunchedEffect
                messages.value = loaded
                errorText.value = null
            } catch (error: Exception) {
                // Cancellation is rethrown so that leaving the screen or changing keys stops the
                // loop instead of showing an error.
                if (error is CancellationException) throw error
                // Uses fallback text when the exception has no message. The last loaded list stays
                // on screen.
                errorText.value = error.message ?: l10n("Не удалось загрузить чат.")
            }
            // The wait also follows a failure, so retries are five seconds apart.
            delay(5_000)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .imePadding()
                .padding(horizontal = 16.dp),
        ) {
            Text(tr("Чат комнаты"), style = MaterialTheme.typography.titleLarge)
            errorText.value?.let { text ->
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // reverseLayout together with asReversed puts the last element of messages at the
            // bottom, and the list opens anchored there.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 12.dp),
                reverseLayout = true,
            ) {
                // Message ids act as item keys, so they must be unique within the list.
                items(messages.value.asReversed(), key = { it.id }) { message ->
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        Text(message.author.displayName, fontWeight = FontWeight.Bold)
                        message.attachments.forEach { attachment ->
                            NorvaTorChatAttachment(
                                attachment = attachment,
                                onOpenMedia = { selectedAttachment.value = it },
                            )
                        }
                        // Blank text is skipped, so a message with only attachments shows no empty
                        // line.
                        if (message.content.isNotBlank()) Text(message.content)
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f).testTag("voice-chat-input"),
                    placeholder = { Text(tr("Сообщение")) },
                    maxLines = 4,
                )
                IconButton(
                    onClick = remember(channelId, token) { NorvaTorVoiceChatSendAction(token, sessionStore, scope, draft, isBusy, errorText, api, channelId, messages) },
                    modifier = Modifier.testTag("voice-chat-send"),
                    enabled = !isBusy.value && draft.value.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = l10n("Отправить")) }
            }
        }
    }
}
