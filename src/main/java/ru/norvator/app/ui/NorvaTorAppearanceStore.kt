/*
 * Keeps per-account appearance preferences as compact JSON in SharedPreferences under "p:<owner>"
 * and publishes the bound account's value through a StateFlow. Every local change goes through
 * update, which normalizes, persists and, for a non-guest owner, adds changed cloud fields to a
 * persisted dirty set and bumps an edit serial. Cloud sync takes a PendingCloudEdits snapshot, and
 * the apply, acknowledge and mark-hydrated calls take effect only while owner and serial still
 * match, so a local edit made during a sync wins. Custom wallpapers are copied into a per-owner
 * folder under filesDir and are honoured only while they sit directly in that folder.
 */
package ru.norvator.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.norvator.app.core.NorvaTorAppearanceFont
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorAppearanceTone
import ru.norvator.app.core.NorvaTorCloudAppearanceField
import ru.norvator.app.core.NorvaTorNavigationLayout
import ru.norvator.app.core.NorvaTorWallpaper
import ru.norvator.app.core.NorvaTorWallpaperScope
import ru.norvator.app.core.appearanceChangedFields
import ru.norvator.app.core.norvaTorAppearanceOwnerKey

/** Local account-scoped appearance state. */
class NorvaTorAppearanceStore(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Counts local edits of the bound non-guest owner; snapshots compare against it to detect
     * edits made after they were taken, and bindOwner resets it to zero.
     */
    private var editSerial = 0L
    private val context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("norvator-appearance-v2", Context.MODE_PRIVATE)
    /**
     * The "guest" key never gets dirty tracking, serial bumps or localEdits emissions in update.
     */
    private var ownerKey = "guest"
    private val _preferences = MutableStateFlow(read("guest"))
    val preferences: StateFlow<NorvaTorAppearancePreferences> = _preferences.asStateFlow()
    /**
     * Cloud-synced fields changed locally and not yet acknowledged, persisted under "d:<owner>" so
     * they survive restarts.
     */
    private var dirtyFields = readDirty(ownerKey)
    /**
     * Emits the new serial after each non-guest edit, giving observers a signal that there is
     * something to upload.
     */
    private val _localEdits = MutableStateFlow(0L)
    val localEdits: StateFlow<Long> = _localEdits.asStateFlow()

    @Synchronized fun bindOwner(userId: String?) {
        val key = norvaTorAppearanceOwnerKey(userId)
        // Rebinding the same account returns early, so repeated calls do not wipe the serial or
        // the localEdits value.
        if (key == ownerKey) return
        ownerKey = key
        _preferences.value = read(key)
        dirtyFields = readDirty(key)
        editSerial = 0L
        _localEdits.value = 0L
    }

    private fun readDirty(owner: String): MutableSet<NorvaTorCloudAppearanceField> {
        // Corrupt JSON reads as an empty array, and unknown field names are dropped, so they
        // vanish on the next saveDirty.
        val raw = runCatching { JSONArray(prefs.getString("d:$owner", "[]")) }.getOrDefault(JSONArray())
        return (0 until raw.length()).mapNotNull { index -> NorvaTorCloudAppearanceField.entries.firstOrNull { it.name == raw.optString(index) } }.toMutableSet()
    }

    private fun saveDirty() {
        val raw = JSONArray().also { array -> dirtyFields.forEach { array.put(it.name) } }
        prefs.edit().putString("d:$ownerKey", raw.toString()).apply()
    }

    /** Snapshot of the bound account, its edit serial, current value and fields changed since the last cloud write. */
    @Synchronized fun pendingCloudEdits(): PendingCloudEdits =
        PendingCloudEdits(ownerKey, editSerial, _preferences.value, dirtyFields.toSet())

    /**
     * True only while the snapshot's owner is still bound and markCloudHydratedIfCurrent has set
     * the "m:" flag for it.
     */
    @Synchronized fun cloudHydrated(snapshot: PendingCloudEdits): Boolean =
        snapshot.ownerKey == ownerKey && prefs.getBoolean("m:$ownerKey", false)

    /** Records hydration only if no local edit happened since the snapshot was taken. */
    @Synchronized fun markCloudHydratedIfCurrent(snapshot: PendingCloudEdits): Boolean {
        // For example, a snapshot with serial 3 fails once an update has raised the serial to 4,
        // so hydration is not recorded over a newer local edit.
        if (ownerKey != snapshot.ownerKey || editSerial != snapshot.serial) return false
        prefs.edit().putBoolean("m:$ownerKey", true).apply()
        return true
    }

    /**
     * Returns null rather than resolving a path for an account that is no longer bound.
     */
    @Synchronized fun customFileForOwner(key: String, value: NorvaTorAppearancePreferences): File? =
        if (key == ownerKey) customFile(value) else null

    @Synchronized fun applyCloudIfCurrent(snapshot: PendingCloudEdits, value: NorvaTorAppearancePreferences): Boolean {
        if (ownerKey != snapshot.ownerKey || editSerial != snapshot.serial) return false
        // Keep the local copy as base the first time cloud values replace it.
        if (!prefs.contains("b:$ownerKey") && prefs.contains("p:$ownerKey")) prefs.edit().putString("b:$ownerKey", prefs.getString("p:$ownerKey", null)).apply()
        // persist does not touch dirtyFields or editSerial, so values that came from the cloud are
        // not queued for upload again.
        persist(value.normalized())
        return true
    }

    @Synchronized fun acknowledgeCloudIfCurrent(snapshot: PendingCloudEdits): Boolean {
        if (ownerKey != snapshot.ownerKey || editSerial != snapshot.serial) return false
        // The serial check above guarantees no edit followed the snapshot, so clearing exactly the
        // snapshot's fields leaves nothing unsent.
        dirtyFields.removeAll(snapshot.fields)
        saveDirty()
        return true
    }

    private fun read(key: String): NorvaTorAppearancePreferences {
        // A missing or unparsable entry becomes an empty object, so every field falls back to its
        // default, for example dim 0.28, blur 4 and scale 1.
        val value = runCatching { JSONObject(prefs.getString("p:$key", null) ?: "{}") }.getOrDefault(JSONObject())
        // Blank entries and the literal "null" count as missing.
        fun text(name: String): String? = value.optString(name).takeIf { it.isNotBlank() && it != "null" }
        return NorvaTorAppearancePreferences(
            navigation = NorvaTorNavigationLayout.fromId(text("n")),
            tone = NorvaTorAppearanceTone.fromId(text("t")),
            material = NorvaTorAppearanceMaterial.fromId(text("m")),
            wallpaper = NorvaTorWallpaper.fromId(text("w")),
            customWallpaperPath = text("p"),
            wallpaperDim = value.optDouble("d", .28).toFloat(),
            wallpaperBlur = value.optDouble("b", 4.0).toFloat(),
            reducedMotion = value.optBoolean("r", false),
            accentColor = text("a"),
            surfaceColor = text("s"),
            textColor = text("i"),
            nameColor = text("u"),
            font = NorvaTorAppearanceFont.fromId(text("f")),
            wallpaperScope = NorvaTorWallpaperScope.fromId(text("q")),
            wallpaperScale = value.optDouble("z", 1.0).toFloat(),
            panelOpacity = value.optDouble("o", 1.0).toFloat(),
        ).normalized()
    }

    @Synchronized fun update(transform: (NorvaTorAppearancePreferences) -> NorvaTorAppearancePreferences) {
        val before = _preferences.value
        val next = transform(before).normalized()
        // A transform whose normalized result equals the current value writes nothing and emits
        // nothing.
        if (next == before) return
        // Persist while the mutex still proves this write belongs to the bound account.
        val changed = appearanceChangedFields(before, next)
        // The serial rises on every effective change, even when appearanceChangedFields reports no
        // field, so pending snapshots still go stale.
        if (ownerKey != "guest") { if (changed.isNotEmpty()) { dirtyFields.addAll(changed); saveDirty() }; editSerial += 1 }
        persist(next)
        if (ownerKey != "guest") _localEdits.value = editSerial
    }

    private fun persist(value: NorvaTorAppearancePreferences) {
        // The single-letter keys must match the names read uses; "v" is written, but read never
        // checks it.
        val json = JSONObject()
            .put("v", 2)
            .put("n", value.navigation.id)
            .put("t", value.tone.id)
            .put("m", value.material.id)
            .put("w", value.wallpaper.id)
            .put("p", value.customWallpaperPath)
            .put("d", value.wallpaperDim)
            .put("b", value.wallpaperBlur)
            .put("r", value.reducedMotion)
            .put("a", value.accentColor)
            .put("s", value.surfaceColor)
            .put("i", value.textColor)
            .put("u", value.nameColor)
            .put("f", value.font.id)
            .put("q", value.wallpaperScope.id)
            .put("z", value.wallpaperScale)
            .put("o", value.panelOpacity)
        prefs.edit().putString("p:$ownerKey", json.toString()).apply()
        _preferences.value = value
    }

    /**
     * Canonical form resolves ".." and symlinks, so customFile can compare parent folders
     * directly.
     */
    private fun folder(owner: String) = File(File(context.filesDir, "appearance"), owner).canonicalFile

    @Synchronized fun customFile(value: NorvaTorAppearancePreferences = _preferences.value): File? {
        val directory = folder(ownerKey)
        val file = value.customWallpaperPath?.let { path -> runCatching { File(path).canonicalFile }.getOrNull() } ?: return null
        // The file must be a direct child of the bound owner's folder and must exist as a regular
        // file; a path into another owner's folder or a subfolder yields null.
        return file.takeIf { it.parentFile == directory && it.isFile }
    }

    /**
     * A Custom wallpaper whose file is missing or out of place yields null, just like a wallpaper
     * that is neither custom nor an example.
     */
    fun wallpaperModel(value: NorvaTorAppearancePreferences): Any? = when {
        value.wallpaper == NorvaTorWallpaper.Custom -> customFile(value)
        value.wallpaper.isExample -> "file:///android_asset/style-wallpapers/${value.wallpaper.id}.png"
        else -> null
    }

    suspend fun importWallpaper(uri: Uri): Result<Unit> {
        // The owner is captured under the lock before slow IO, so the commit step can detect an
        // account switch.
        val owner = synchronized(this) { ownerKey }
        return withContext(ioDispatcher) { runCatching<Unit> {
            val directory = folder(owner)
            directory.mkdirs()
            // Staging in the target folder keeps the later renameTo within a single filesystem.
            val staging = File.createTempFile("import-", ".tmp", directory)
            var committed: File? = null
            try {
                var copied = 0L
                context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(staging).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var count: Int
                    while (input.read(buffer).also { count = it } != -1) {
                        copied += count
                        // The cap is 20 × 1024 × 1024 = 20,971,520 bytes, checked before writing
                        // the chunk that crosses it; the exception becomes a failed Result and
                        // finally removes the partial copy.
                        if (copied > 20L * 1024L * 1024L) throw IllegalArgumentException("wallpaper_too_large")
                        output.write(buffer, 0, count)
                    }
                } } ?: throw IllegalStateException("wallpaper_unreadable")
                // With inJustDecodeBounds only the header is parsed; an undecodable file leaves
                // the bounds non-positive.
                if (BitmapFactory.Options().run { inJustDecodeBounds = true; BitmapFactory.decodeFile(staging.absolutePath, this); outWidth <= 0 || outHeight <= 0 }) {
                    throw IllegalArgumentException("wallpaper_not_image")
                }
                // A fresh random name keeps the new file from overwriting the previous wallpaper,
                // which stays referenced until update runs.
                committed = File(directory, "wallpaper-${UUID.randomUUID()}.img")
                if (!staging.renameTo(committed)) throw IllegalStateException("wallpaper_unreadable")
                synchronized(this@NorvaTorAppearanceStore) {
                    if (ownerKey != owner) throw IllegalStateException("wallpaper_account_changed")
                    // The previous file is looked up before update, because afterwards customFile
                    // resolves to the new path.
                    val previous = customFile()
                    update { it.copy(wallpaper = NorvaTorWallpaper.Custom, customWallpaperPath = committed!!.absolutePath) }
                    // Clearing this hands the file to the preferences so finally keeps it; if
                    // update throws first, finally deletes the orphan.
                    committed = null
                    previous?.delete()
                }
            } finally {
                // After a successful rename the staging file no longer exists, so this delete has
                // no effect.
                staging.delete()
                committed?.delete()
            }
        } }
    }

    suspend fun removeCustomWallpaper() {
        val (owner, file) = synchronized(this) { ownerKey to customFile() }
        withContext(ioDispatcher) {
            synchronized(this@NorvaTorAppearanceStore) {
                // If the account changed or a different wallpaper was set meanwhile, nothing is
                // removed.
                if (ownerKey != owner || customFile() != file) return@withContext
                // A preset wallpaper stays selected; only Custom falls back to None, and the
                // stored path is cleared either way.
                update { it.copy(wallpaper = if (it.wallpaper == NorvaTorWallpaper.Custom) NorvaTorWallpaper.None else it.wallpaper, customWallpaperPath = null) }
                file?.delete()
            }
        }
    }

    /**
     * Carries the owner and serial that the cloud calls check, plus the value and dirty fields
     * captured together under the lock.
     */
    data class PendingCloudEdits(
        val ownerKey: String,
        val serial: Long,
        val value: NorvaTorAppearancePreferences,
        val fields: Set<NorvaTorCloudAppearanceField>,
    )
}
