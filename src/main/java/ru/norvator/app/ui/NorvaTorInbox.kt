/*
 * Shows the signed-in user's notification feed in three groups: incoming friend requests taken
 * from the UI state, mention messages fetched page by page from the server, and recently accepted
 * friends read from stored ids. NorvaTorInbox owns the mention list and the loading, error and
 * paging flags, and passes them to loadInbox, which fills them from a coroutine. Each fetch, and
 * each result it delivers, is tied to the session token, so work from a changed session is
 * dropped. Keys of items scrolled into view are saved as seen. A snapshot of that seen set, taken
 * once per user, decides which cards are highlighted as new.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorMessageAttachment
import ru.norvator.app.core.NorvaTorRelationship
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.NorvaTorUser
import ru.norvator.app.core.parseMessage

@Composable
fun NorvaTorInbox(
  state: NorvaTorUiState,
  onProfile: (String) -> Unit,
) {
  // With no signed-in user the composable emits nothing at all.
  val currentUser = state.currentUser ?: return
  val context = LocalContext.current
  val sessionStore = remember { NorvaTorSessionStore(context) }
  // The token is read once per user id; loadInbox compares it with the currently stored token, so
  // after a sign-out or account switch this stale value blocks loads.
  val token = remember(currentUser.id) { sessionStore.readToken() }
  val api = remember { NorvaTorApi() }
  val scope = rememberCoroutineScope()
  val workspaceActions = LocalNorvaTorWorkspaceActions.current
  val socialActions = LocalNorvaTorSocialActions.current
  // The mention list and loading flag are keyed on the user id, so a different user starts with an
  // empty list and no load in progress.
  val messages = remember(currentUser.id) { mutableStateOf<List<NorvaTorMessage>>(emptyList()) }
  val loading = remember(currentUser.id) { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val hasMore = remember { mutableStateOf(true) }
  val seen = rememberHomeIds(currentUser.id, "seen-notifications")
  val acceptedFriendsState = rememberHomeIds(currentUser.id, "accepted-friends")
  // Captured once per user, this snapshot does not follow the updates made below, so a card that
  // was new when the screen opened stays highlighted while it is being viewed.
  val previouslySeen = remember(currentUser.id) { seen.value }
  val listState = rememberLazyListState()

  // Loads mentions; with [more] the next page is appended after the last loaded message.
  fun load(more: Boolean = false) =
    loadInbox(token, sessionStore, scope, loading, error, api, messages, currentUser, hasMore, append = more)

  // Runs the first, non-appending load on entry and again whenever the user id changes.
  LaunchedEffect(currentUser.id) { load() }
  // Remembers the keys of items that have been visible on screen.
  LaunchedEffect(listState, currentUser.id) {
    // Only the string keys given to request, mention and friend items are kept; the unkeyed
    // empty-state and "show more" items fail the String cast and are skipped.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }.toSet() }
      .distinctUntilChanged()
      .collect { keys -> seen.value = (seen.value + keys).takeLastIds(120) }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(horizontal = 14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        text = tr("Уведомления"),
        modifier = Modifier.padding(vertical = 16.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge,
      )
      // Refresh performs a fresh load that replaces the list, and it is disabled while any load
      // runs.
      TextButton(
        onClick = { load() },
        enabled = !loading.value,
        content = {
          Text(
            text = tr("Обновить"),
            style = MaterialTheme.typography.labelLarge,
          )
        },
      )
    }
    if (loading.value) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    error.value?.let {
      Text(
        text = it,
        color = MaterialTheme.colorScheme.error,
      )
    }
    // Errors from contact actions are shown beside load errors, so accept or decline failures
    // appear on this screen too.
    socialActions.contactError?.let {
      Text(
        text = it,
        color = MaterialTheme.colorScheme.error,
      )
    }
    LazyColumn(
      state = listState,
      contentPadding = PaddingValues(bottom = 20.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Only requests marked as incoming are listed; they come from the shared state rather than
      // from loadInbox.
      val incomingRequests = state.relationships.filter { relationship ->
        relationship.isIncomingRequest
      }
      items(
        count = incomingRequests.size,
        key = { "request-${incomingRequests[it].id}" },
      ) { index ->
        val relationship = incomingRequests[index]
        val relatedUser = relationship.user
        Card(
          modifier = Modifier
            .fillMaxWidth()
            .animateItem(),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
          NorvaTorInboxRelationshipBody(relationship, onProfile, socialActions)
        }
      }
      items(
        count = messages.value.size,
        key = { "mention-${messages.value[it].id}" },
      ) { index ->
        val message = messages.value[index]
        Card(
          modifier = Modifier
            .fillMaxWidth()
            .animateItem(),
          colors = CardDefaults.cardColors(
            containerColor = if ("mention-${message.id}" !in previouslySeen) {
              MaterialTheme.colorScheme.secondaryContainer
            } else {
              MaterialTheme.colorScheme.surface
            },
          ),
        ) {
          // A blank message falls back to its attachment label, for example "#general: photo.png",
          // and tapping the card opens the message in its channel.
          Text(
            text = "#${message.channelName(state, currentUser.id)}: ${message.content.takeIf { it.isNotBlank() } ?: message.attachments.primaryAttachmentLabel()}",
            modifier = Modifier
              .fillMaxWidth()
              .clickable { workspaceActions.openMessageInChannel(message) }
              .padding(12.dp),
            color = MaterialTheme.colorScheme.onSurface,
          )
        }
      }
      // Entries are sorted descending as plain strings, so the id part before the colon decides
      // the order before the millis; "9:…" comes ahead of "10:…".
      items(
        count = acceptedFriendsState.value.sortedDescending().size,
        key = { "friend-${acceptedFriendsState.value.sortedDescending()[it]}" },
      ) { index ->
        val relationshipId = acceptedFriendsState.value.sortedDescending()[index]
        // A stored id with no matching relationship renders nothing but still takes a keyed slot.
        // Entries are stored as "id:millis".
        val relationship = state.relationships.find { it.id == relationshipId.substringBefore(':') } ?: return@items
        val relatedUser = relationship.user
        Card(
          modifier = Modifier
            .fillMaxWidth()
            .animateItem(),
          colors = CardDefaults.cardColors(
            containerColor = if ("friend-$relationshipId" !in previouslySeen) {
              MaterialTheme.colorScheme.secondaryContainer
            } else {
              MaterialTheme.colorScheme.surface
            },
          ),
          onClick = { onProfile(relationship.userId) },
        ) {
          Column(modifier = Modifier.padding(12.dp)) {
            NorvaTorProfilePreviewSurface(
              user = relatedUser,
              onOpen = onProfile,
              supporting = l10n("теперь вы друзья"),
            )
          }
        }
      }
      // The hint depends only on mentions, so it still shows when friend requests or accepted
      // friends are listed above it.
      if (messages.value.isEmpty() && !loading.value && error.value == null) {
        item {
          Text(
            text = tr("Уведомления появятся, когда вас упомянут."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      // The button appears only after a full page of 50, because loadInbox sets hasMore from the
      // size of the last page.
      if (hasMore.value && messages.value.isNotEmpty()) {
        item {
          OutlinedButton(
            enabled = !loading.value,
            onClick = { load(more = true) },
          ) {
            Text(
              text = tr("Показать ещё"),
              style = MaterialTheme.typography.labelLarge,
            )
          }
        }
      }
    }
  }
}

/**
 * Keeps the last limit elements in the set's iteration order; with 130 ids and a limit of 120, the
 * first 10 are dropped.
 */
private fun Set<String>.takeLastIds(limit: Int): Set<String> {
  return toList().takeLast(limit).toSet()
}

/** The mentioned-in channel's title where it is known (the open server or a conversation). */
private fun NorvaTorMessage.channelName(state: NorvaTorUiState, currentUserId: String): String =
  (state.dmChannels + state.guildChannels).firstOrNull { it.id == channelId }?.title(currentUserId) ?: l10n("канал")

/** What a message without text shows instead: its first attachment's name. */
private fun List<NorvaTorMessageAttachment>.primaryAttachmentLabel(): String =
  firstOrNull()?.filename ?: l10n("Вложение")

/** Loads mentions; with [append] the next page is appended after the last loaded message. */
internal fun loadInbox(
  token: String?,
  sessions: NorvaTorSessionStore,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  api: NorvaTorApi,
  messages: MutableState<List<NorvaTorMessage>>,
  user: NorvaTorUser,
  hasMore: MutableState<Boolean>,
  append: Boolean = false,
) {
  // A second call while a load runs is ignored, as is a call with no token or a token that no
  // longer matches the stored session.
  if (loading.value || token == null || token != sessions.readToken()) return
  val activeToken = token
  loading.value = true
  // A previous error is cleared before the request starts.
  error.value = null
  scope.launch {
    try {
      val bootstrap = api.bootstrap()
      // When appending, the cursor is the id of the last message held now; a fresh load sends no
      // cursor and starts from the first page.
      val before = if (append) messages.value.lastOrNull()?.id else null
      // The request asks for at most 50 mentions, and the before parameter is added only when a
      // cursor exists.
      val response = api.requestArray(
        "/users/@me/mentions?limit=50${before?.let { "&before=$it" } ?: ""}",
        "GET",
        activeToken,
      )
      // Each JSON entry is parsed with the bootstrap data and the current user's id; one malformed
      // entry throws and fails the whole page.
      val items = (0 until response.length()).map { index ->
        parseMessage(response.getJSONObject(index), bootstrap, user.id)
      }
      // Results are applied only if the session token is unchanged since the call began; otherwise
      // they are discarded silently.
      if (token == sessions.readToken()) {
        // A fresh load replaces the list, while "append" appends to it. `distinctBy` keeps the
        // first copy of an id, so overlapping pages cannot produce duplicate LazyColumn keys.
        messages.value = ((if (append) messages.value else emptyList()) + items).distinctBy { it.id }
        // Exactly 50 items keeps paging on; if exactly 50 remained, the next load returns 0 items
        // and this hides the button.
        hasMore.value = items.size == 50
      }
    } catch (e: Exception) {
      // Cancellation is rethrown so that the scope can cancel the coroutine; only other failures
      // become on-screen messages.
      if (e is CancellationException) throw e
      if (token == sessions.readToken()) {
        // The message from the exception is shown as is, with a localized fallback when it has
        // none.
        error.value = e.message ?: l10n("Не удалось загрузить уведомления.")
      }
    } finally {
      // The flag is reset on success, on failure, on cancellation and even when a changed token
      // discarded the result, so the buttons are enabled again.
      loading.value = false
    }
  }
}

/** An incoming friend request: who, with accept and decline. */
@Composable
internal fun NorvaTorInboxRelationshipBody(relationship: NorvaTorRelationship, onProfile: (String) -> Unit, social: NorvaTorSocialActions) {
  Column(
    modifier = Modifier.padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    NorvaTorProfilePreviewSurface(
      user = relationship.user,
      onOpen = onProfile,
      supporting = l10n("хочет добавить вас в друзья"),
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Both buttons are disabled while an action for this same user is in progress, which
      // prevents a second accept or decline from being sent.
      Button(
        enabled = social.busyContact != relationship.userId,
        onClick = { social.relationship(relationship.userId, "accept") },
      ) {
        Text(
          text = tr("Принять"),
          style = MaterialTheme.typography.labelMedium,
        )
      }
      // Declining sends the "remove" action for the requesting user's id.
      FilledTonalButton(
        enabled = social.busyContact != relationship.userId,
        onClick = { social.relationship(relationship.userId, "remove") },
      ) {
        Text(
          text = tr("Отклонить"),
          style = MaterialTheme.typography.labelMedium,
        )
      }
    }
  }
}
