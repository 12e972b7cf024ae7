/*
 * Keeps one signed-in owner's appearance preferences in step with their cloud copy. run feeds
 * three wake-up sources into one conflated channel: debounced local edits, cloud refresh events
 * for this owner and a one-minute timer. Each pass fetches the cloud state and folds it into the
 * store while keeping locally dirty fields. It patches the cloud only when the merge differs, and
 * every step stops once the session user, token or pending-edits owner no longer matches.
 */
package ru.norvator.app.ui

import android.content.Context
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorCloudAppearanceField
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.appearanceChangedFields
import ru.norvator.app.core.cloudAppearanceToLocal
import ru.norvator.app.core.fetchCloudAppearance
import ru.norvator.app.core.norvaTorAppearanceOwnerKey
import ru.norvator.app.core.mergeAppearanceEdits
import ru.norvator.app.core.patchCloudAppearance

class NorvaTorAppearanceSync(
    context: Context,
    private val ownerId: String,
    private val token: String,
    private val store: NorvaTorAppearanceStore,
    private val systemDark: Boolean,
    private val api: NorvaTorApi = NorvaTorApi()
) {
    private val session = NorvaTorSessionStore(context.applicationContext)
    private val ownerKey = norvaTorAppearanceOwnerKey(ownerId)
    /**
     * Highest cloud revision taken so far. Starting at -1 lets the first fetch through even at
     * revision 0, and a later fetch older than it, such as 4 after 5, is ignored.
     */
    private var acceptedRevision = -1L

    suspend fun run() = coroutineScope {
        // Because the channel is conflated, any number of trySend calls made before the loop reads
        // collapse into one tick.
        val signal = Channel<Unit>(Channel.CONFLATED)
        val jobs = listOf(
            launch {
                // drop(1) skips the flow's first value, so only later edits trigger a pass, and
                // only after 350 ms without a new edit.
                store.localEdits
                    .drop(1)
                    .debounce(350)
                    .collect { signal.trySend(Unit) }
            },
            launch {
                NorvaTorAppearanceCloudEvents.refresh.collect { affectedOwnerId ->
                    if (affectedOwnerId == ownerId) signal.trySend(Unit)
                }
            },
            launch {
                while (isActive) { delay(60_000); signal.trySend(Unit) }
            }
        )
        // Queues a first pass right away, before any producer fires.
        signal.trySend(Unit)
        try {
            for (tick in signal) {
                // Stop syncing once the signed-in account or session changed.
                if (!isCurrent()) break
                // A failed fetch or patch is swallowed, and the next tick retries it.
                runCatching { synchronizeOnce() }
            }
        } finally {
            jobs.forEach { it.cancel() }
            signal.close()
        }
    }

    private fun isCurrent(): Boolean = session.readUserId() == ownerId &&
        session.readToken() == token &&
        store.pendingCloudEdits().ownerKey == ownerKey

    private suspend fun synchronizeOnce() {
        if (!isCurrent()) return
        val remote = api.fetchCloudAppearance(token)
        // Checked again because the session can change during the network call.
        if (!isCurrent() || remote.revision < acceptedRevision) return
        acceptedRevision = remote.revision
        val edits = store.pendingCloudEdits()
        val hasOwnedCustomWallpaper = store.customFileForOwner(edits.ownerKey, edits.value) != null
        var fields = emptySet<NorvaTorCloudAppearanceField>()
        // When the cloud has no profile, this store was never hydrated and nothing is pending,
        // local values that differ from the defaults count as dirty so they seed the cloud. Tone
        // is never seeded, and WallpaperEnabled is seeded only when this owner has a custom
        // wallpaper file.
        if (!remote.hasProfile && !store.cloudHydrated(edits) && edits.fields.isEmpty()) {
            fields = appearanceChangedFields(
                before = NorvaTorAppearancePreferences(),
                after = edits.value
            ) - NorvaTorCloudAppearanceField.Tone
            if (!hasOwnedCustomWallpaper) {
                fields = fields - NorvaTorCloudAppearanceField.WallpaperEnabled
            }
        }
        val syncEdits = if (fields.isEmpty()) edits else edits.copy(fields = fields)
        val remotePreferences = cloudAppearanceToLocal(
            cloud = remote,
            current = edits.value,
            dirty = syncEdits.fields,
            hasCustomPicture = hasOwnedCustomWallpaper,
            systemDark = systemDark
        )
        if (!isCurrent() || !store.applyCloudIfCurrent(edits, remotePreferences)) return
        if (syncEdits.fields.isEmpty()) {
            store.markCloudHydratedIfCurrent(edits)
            return
        }
        val (mergedProfile, mergedTheme) = mergeAppearanceEdits(
            cloud = remote,
            local = remotePreferences,
            dirty = syncEdits.fields,
            systemDark = systemDark
        )
        // Profiles are compared by their string form, and a null merged theme counts as matching.
        if (mergedProfile.toString() == remote.profile.toString() &&
            (mergedTheme == null || mergedTheme == remote.theme)
        ) {
            store.acknowledgeCloudIfCurrent(edits)
            store.markCloudHydratedIfCurrent(edits)
            return
        }
        if (!isCurrent()) return
        // The profile is sent only when it changed.
        val savedCloud = api.patchCloudAppearance(
            token = token,
            profile = mergedProfile.takeIf { it.toString() != remote.profile.toString() },
            theme = mergedTheme
        )
        // A saved revision below the fetched one is not accepted.
        if (!isCurrent() || savedCloud.revision < remote.revision) return
        acceptedRevision = savedCloud.revision
        if (!store.acknowledgeCloudIfCurrent(edits)) return
        store.markCloudHydratedIfCurrent(edits)
        // Edits are read again because new ones may have arrived during the patch. The saved cloud
        // state is then applied under their dirty fields.
        val currentEdits = store.pendingCloudEdits()
        store.applyCloudIfCurrent(
            currentEdits,
            cloudAppearanceToLocal(
                cloud = savedCloud,
                current = currentEdits.value,
                dirty = currentEdits.fields,
                hasCustomPicture = store.customFileForOwner(currentEdits.ownerKey, currentEdits.value) != null,
                systemDark = systemDark
            )
        )
    }
}
