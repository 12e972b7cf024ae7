/*
 * Each function here either stores one passed value into a Compose state holder or reads one
 * holder, with no checks or conversion. Writing a holder's value is a snapshot write, so
 * composables that read it recompose afterwards. The functions keep no state of their own and act
 * only on the holder they receive. The caller owns every holder, and repeated writes simply leave
 * the last value.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.math.BigInteger
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.NorvaTorGuildWallpaperChange

// Small top-level helpers that write or read Compose state for the admin dialog,
// the wallpaper section, the channel, role and permissions editors.

internal fun setGuildAdminSnapshot(state: MutableState<NorvaTorGuildAdminSnapshot?>, snapshot: NorvaTorGuildAdminSnapshot) {
    // The parameter is non-null although the holder is nullable, so this setter can fill the
    // holder but never clear it.
    state.value = snapshot
}

internal fun setGuildAdminText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildAdminIndex(state: MutableIntState, i: Int) {
    // Using intValue stores the index as a primitive Int, without boxing.
    state.intValue = i
}

internal fun setGuildEdit(state: MutableState<GuildEdit?>, edit: GuildEdit?) {
    // Passing null empties the holder, so readers then see no active edit.
    state.value = edit
}

internal fun setGuildConfirmation(state: MutableState<GuildConfirmation?>, confirmation: GuildConfirmation?) {
    state.value = confirmation
}

private fun setGuildAdminChannelList(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    // Compose sees only a new assignment here, so changing the current list in place would not
    // reach readers.
    state.value = list
}

internal fun setGuildAdminSearch(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun readGuildWallpaperId(state: State<Long>): Long {
    // The holder is non-nullable, so a MutableState<Long?> like the one written below cannot be
    // passed in.
    return state.value
}

internal fun setGuildWallpaperId(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

internal fun setGuildWallpaperChange(state: MutableState<NorvaTorGuildWallpaperChange?>, change: NorvaTorGuildWallpaperChange?) {
    state.value = change
}

internal fun setGuildWallpaperText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelName(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setGuildChannelDescription(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelParent(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelKey(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelExtra(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelLimit(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildChannelNote(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildRoleName(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildRoleColor(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildRolePermissions(state: MutableState<BigInteger>, integer: BigInteger) {
    // BigInteger holds a permission bit mask of any width. It is immutable, so a changed mask,
    // such as mask.setBit(3), is a new object that must be written back here.
    state.value = integer
}

internal fun setGuildPermissionsText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setGuildPermissionsIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setGuildPermissionsMask(state: MutableState<BigInteger>, integer: BigInteger) {
    state.value = integer
}

internal fun setGuildPermissionsDenied(state: MutableState<BigInteger>, integer: BigInteger) {
    // The denied mask is a separate holder from the allowed mask and is replaced the same way.
    state.value = integer
}

internal fun setGuildPermissionsNote(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The Nothing return type lets callers use this call where an expression is expected; the
 * throwable is thrown again unchanged.
 */
private fun rethrow(thrown: Throwable): Nothing { throw thrown }
