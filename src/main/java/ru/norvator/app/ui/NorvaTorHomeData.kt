/*
 * Keeps per-user sets of ids in shared preferences as Compose state, and uses two of them to
 * notice when an outgoing friend request becomes a friendship. Writes to the state are saved back,
 * and changes made elsewhere to the same key are read in. A separate parser turns a presence JSON
 * object into display activities.
 */
package ru.norvator.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

@Composable
fun rememberHomeIds(userId: String, kind: String): MutableState<Set<String>> {
    val context = LocalContext.current
    // The preferences object is remembered per context, so recompositions reuse it.
    val preferences = remember(context) { context.getSharedPreferences("norvator_home_v2", Context.MODE_PRIVATE) }
    // The key joins user and kind, so each user gets a separate set for each kind.
    val key = "$userId:$kind"
    val state = remember(key) {
        // The set from getStringSet is copied with toSet, so the state never holds the instance
        // the preferences return.
        mutableStateOf(preferences.getStringSet(key, emptySet())?.toSet().orEmpty())
    }
    // The listener reloads the state when another writer changes this key; it is re-registered
    // when preferences or key change and removed on dispose.
    DisposableEffect(preferences, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key) state.value = preferences.getStringSet(key, emptySet())?.toSet().orEmpty()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Runs on each change of state.value and saves it asynchronously with apply; the first run
    // writes back the value just loaded.
    LaunchedEffect(key, state.value) {
        preferences.edit().putStringSet(key, state.value).apply()
    }
    return state
}

@Composable
fun TrackRelationshipEvents(state: NorvaTorUiState) {
    // Nothing is tracked without a current user or while bootstrapping.
    val me = state.currentUser?.id ?: return
    if (state.bootstrapping) return
    val outgoing = rememberHomeIds(me, "outgoing-requests")
    val accepted = rememberHomeIds(me, "accepted-friends")
    LaunchedEffect(me, state.relationships) {
        val friendIds = state.relationships.filter { it.isFriend }.map { it.userId }.toSet()
        // An id that was in the last saved outgoing set and is now a friend counts as accepted,
        // e.g. outgoing {a,b} with friends {b,c} gives {b}.
        val newlyAccepted = outgoing.value.intersect(friendIds)
        if (newlyAccepted.isNotEmpty()) {
            // Entries are "id:millis"; they are ordered by their millis, so the newest 200 remain,
            // e.g. 198 old plus 5 new drops the 3 oldest.
            accepted.value = (accepted.value + newlyAccepted.map { "$it:${System.currentTimeMillis()}" }).sortedBy { it.substringAfterLast(':').toLongOrNull() ?: 0L }.takeLast(200).toSet()
        }
        // The outgoing set is replaced only after the check, so the next run compares against the
        // current requests.
        outgoing.value = state.relationships.filter { it.isOutgoingRequest }.map { it.userId }.toSet()
    }
}

fun parseFriendActivities(presence: JSONObject): List<NorvaTorFriendActivity> {
    if (presence.optString("status") in listOf("offline", "invisible")) return emptyList()
    val result = mutableListOf<NorvaTorFriendActivity>()
    val activities = presence.optJSONArray("activities")
    if (activities != null) {
        for (index in 0 until activities.length()) {
            val item = activities.optJSONObject(index) ?: continue
            val name = item.optString("name").take(160)
            // Blank values and the literal "null", which optString can yield for a JSON null, are
            // dropped, e.g. "Editing" and "Level 3" give "Editing · Level 3".
            val details = listOf(item.optString("details"), item.optString("state"))
                .filter { it.isNotBlank() && it != "null" }
                .joinToString(" · ").take(320)
            // An activity without a usable name is skipped, even if it has details.
            if (name.isNotBlank() && name != "null") result += NorvaTorFriendActivity(name, details, item.optInt("type"))
        }
    }
    val custom = presence.optJSONObject("custom_status")
    val customText = custom?.optString("text")?.takeIf { it.isNotBlank() && it != "null" }
    if (customText != null) result += NorvaTorFriendActivity(l10n("Статус"), customText.take(320), 4)
    return result.distinct()
}
