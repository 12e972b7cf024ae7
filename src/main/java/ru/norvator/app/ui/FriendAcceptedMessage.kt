/*
 * Shows one full-width line, in the theme's onSurface colour, telling the user that a friend
 * accepted their friend request.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norvator.app.core.NorvaTorRelationship

@Composable
internal fun FriendAcceptedMessage(
 friend: NorvaTorRelationship?,
 state: NorvaTorUiState,
 friendId: String,
) {
 // The name falls back from the relationship, then the cached known user, then the raw id; with a
 // null friend and no cached entry for "42", it shows "42".
 val displayName = friend?.displayName
  ?: state.knownUsers[friendId]?.displayName
  ?: friendId
 Text(
  text = "$displayName ${tr("принял вашу заявку в друзья")}",
  modifier = Modifier
   .fillMaxWidth()
   .padding(12.dp),
  color = MaterialTheme.colorScheme.onSurface,
 )
}
