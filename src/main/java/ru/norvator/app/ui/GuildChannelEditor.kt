/*
 * Edits one guild channel held as a JSON object and hands the result to onSave as a new JSON
 * object. The form fields are seeded from the channel and kept in remembered state, so they reset
 * only when a different channel object arrives. The channel type and whether the channel already
 * has an id decide which fields are shown, how they are validated and which keys go into the
 * result. The "type" key is only sent when creating. While busy is true every input and the save
 * button are disabled.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot

// Channel editor: builds the form state for a guild channel and lays out its fields in a scrolling
// column inside a dialog frame, followed by a save button.
@Composable
internal fun GuildChannelEditor(
    channel: JSONObject,
    data: NorvaTorGuildAdminSnapshot,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    // A channel without an "id" is treated as new. This flag also picks the title, shows the type
    // chips, hides slow mode and adds "type" to the result.
    val creating = !channel.has("id")
    // Keying remember on channel keeps edits across recompositions with the same object, but
    // discards them when another channel is passed in.
    var name by remember(channel) { mutableStateOf(channel.optString("name")) }
    var type by remember(channel) { mutableIntStateOf(channel.optInt("type")) }
    // optString turns a JSON null into the text "null", so that text is mapped to an empty field
    // here and for parent_id and url.
    var topic by remember(channel) { mutableStateOf(channel.optString("topic").takeUnless { it == "null" } ?: "") }
    var parentId by remember(channel) { mutableStateOf(channel.optString("parent_id").takeUnless { it == "null" } ?: "") }
    var url by remember(channel) { mutableStateOf(channel.optString("url").takeUnless { it == "null" } ?: "") }
    var slowMode by remember(channel) { mutableStateOf(channel.optInt("rate_limit_per_user").toString()) }
    var userLimit by remember(channel) { mutableStateOf(channel.optInt("user_limit").toString()) }
    // The bitrate is stored in bit/s but edited in kbit/s. A missing value shows as "64", and
    // integer division truncates, so 96500 becomes "96".
    var bitrate by remember(channel) { mutableStateOf((channel.optInt("bitrate", 64_000) / 1000).toString()) }
    // This check gates the save button, so the toInt calls in onClick only run on text that
    // parses. For example, a bitrate of "321" or "" keeps the button disabled.
    val valid = name.isNotBlank() && when {
        type == 0 -> slowMode.toIntOrNull()?.let { it in 0..21_600 } == true
        type == 2 -> userLimit.toIntOrNull()?.let { it in 0..99 } == true && bitrate.toIntOrNull()?.let { it in 8..320 } == true
        // The URL prefix is checked on the raw text, and the text is trimmed only when sent, so a
        // leading space fails this check.
        type == 998 -> url.startsWith("https://") || url.startsWith("http://")
        else -> true
    }
    GuildDialogFrame(
        if (creating) l10n("Новый канал") else l10n("Изменить канал"),
        busy,
        error,
        onDismiss,
    ) {
        // weight(1f) gives the scrolling fields the leftover height, which keeps the save button
        // below them.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                name,
                { name = it },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(l10n("Название")) },
            )
            // The type can only be chosen for a new channel. Category type 4 is never offered here
            // and can only come from an existing channel.
            if (creating) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item("text") { FilterChip(type == 0, { type = 0 }, { Text(l10n("Текст")) }, enabled = !busy, leadingIcon = { Icon(Icons.Filled.Tag, null) }) }
                    item("voice") { FilterChip(type == 2, { type = 2 }, { Text(l10n("Голос")) }, enabled = !busy, leadingIcon = { Icon(Icons.AutoMirrored.Filled.VolumeUp, null) }) }
                    item("forum") { FilterChip(type == 5, { type = 5 }, { Text(l10n("Форум")) }, enabled = !busy, leadingIcon = { Icon(Icons.AutoMirrored.Filled.ListAlt, null) }) }
                    item("link") { FilterChip(type == 998, { type = 998 }, { Text(l10n("Ссылка")) }, enabled = !busy, leadingIcon = { Icon(Icons.Filled.Link, null) }) }
                }
            }
            // A category (type 4) gets neither a parent nor a topic, matching the keys skipped
            // when the result is built.
            if (type != 4) {
                Text(l10n("Категория канала"))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item("no-category") { FilterChip(parentId.isEmpty(), { parentId = "" }, { Text(l10n("Без категории")) }, enabled = !busy) }
                    // Category choices are the snapshot's channels of type 4. Picking one stores
                    // its "id" string, and the "no category" chip is selected while parentId is
                    // empty.
                    items(data.channels.filter { it.optInt("type") == 4 }) { category ->
                        FilterChip(parentId == category.getString("id"), { parentId = category.getString("id") }, { Text(category.optString("name")) }, enabled = !busy)
                    }
                }
                OutlinedTextField(
                    topic,
                    { topic = it },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text(l10n("Тема канала")) },
                )
            }
            // Slow mode is edited only on existing text channels, matching the rate_limit_per_user
            // key added on save.
            if (type == 0 && !creating) OutlinedTextField(slowMode, { slowMode = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(l10n("Медленный режим, сек.")) })
            if (type == 2) {
                OutlinedTextField(userLimit, { userLimit = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(l10n("Лимит участников")) })
                OutlinedTextField(bitrate, { bitrate = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(l10n("Битрейт, кбит/с")) })
            }
            if (type == 998) {
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(l10n("HTTPS-ссылка")) })
            }
        }
        Button(
            onClick = {
                val scalars = JSONObject().apply {
                    put("name", name.trim())
                    // A blank topic is left out for a new channel and sent as null for an existing one.
                    if (type != 4 && (topic.trim().isNotEmpty() || !creating)) put("topic", topic.trim().ifEmpty { JSONObject.NULL })
                    // An empty parentId is sent as JSON null, which sends no category.
                    if (type != 4) put("parent_id", parentId.ifEmpty { JSONObject.NULL })
                    if (type == 0 && !creating) put("rate_limit_per_user", slowMode.toInt())
                    if (type == 2) {
                        put("user_limit", userLimit.toInt())
                        // Converts kbit/s back to bit/s, so "96" is sent as 96000.
                        put("bitrate", bitrate.toInt() * 1000)
                    }
                    if (type == 998) put("url", url.trim())
                }
                if (creating) onSave(scalars.put("type", type)) else onSave(scalars)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && valid,
        ) { Text(l10n("Сохранить")) }
    }
}
