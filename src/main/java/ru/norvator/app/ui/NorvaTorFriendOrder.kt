/*
 * Builds the conversation list: every DM channel plus each friend lacking a one-to-one channel,
 * filtered by the query and sorted by presence, favorite channel, title, then key.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorChannelRecipient
import ru.norvator.app.core.NorvaTorRelationship

// Ранг присутствия для сортировки: online и dnd → 0, idle → 1, всё остальное → 2.
internal fun friendPresenceRank(status: String?): Int = when (status) {
  "online", "dnd" -> 0
  "idle" -> 1
  else -> 2
}

internal fun unifiedConversations(
  state: NorvaTorUiState,
  userId: String,
  query: String,
  favorites: Set<String>,
): List<UnifiedConversation> {
  // With duplicate user ids the last relationship wins.
  val friends = state.relationships.filter(NorvaTorRelationship::isFriend).associateBy { it.userId }
  val dmChannels = state.dmChannels.filter { it.type == 1 }
  // Recipients of type 1 channels; friends among them are not added again below.
  val dmPeers = dmChannels.flatMap(NorvaTorChannel::recipients).map(NorvaTorChannelRecipient::id).toSet()
  val all = buildList {
    state.dmChannels.forEach { channel ->
      val peerId = channel.recipients.firstOrNull { it.id != userId }?.id
      add(
        UnifiedConversation(
          key = "dm:${channel.id}",
          title = channel.title(userId),
          channel = channel,
          friend = if (channel.type == 1) friends[peerId] else null,
        ),
      )
    }
    friends.values.filter { it.userId !in dmPeers }.forEach { friend ->
      add(UnifiedConversation(key = "friend:${friend.userId}", title = friend.displayName, friend = friend))
    }
  }.filter { item ->
    item.title.contains(query.trim(), ignoreCase = true) ||
      item.friend?.user?.handle?.contains(query.trim(), ignoreCase = true) == true
  }

  // The list was already filtered by the trimmed query, so a blank query keeps every item.
  // Example: an idle DM peer (rank 1) sorts after an online friend (rank 0) whatever their titles.
  return all.sortedWith(
    compareBy<UnifiedConversation> { item ->
      val peerId = item.friend?.userId ?: item.channel?.recipients?.firstOrNull { it.id != userId }?.id
      // Групповые каналы не ранжируются по присутствию.
      if (item.channel != null && item.channel.type != 1) 0 else friendPresenceRank(state.presences[peerId])
    }
      .thenByDescending { item ->
        val channelId = item.channel?.id
        // Only channels can be favorites; descending order puts true first, and the key breaks any
        // remaining ties.
        channelId != null && channelId in favorites
      }
      .thenBy { it.title.lowercase() }
      .thenBy { it.key },
  )
}
