/*
 * Exercises the appearance store directly, with no UI, through its action objects: classes that
 * take the store and are then called. Each check reads the result back through a new store bound
 * to the same owner. The first test covers per-account persistence, normalisation of colour input,
 * the cloud fields marked as edited, and full reset. The second covers built-in and imported
 * wallpapers, clamping of slider values, and removal of an imported file. Stores run on
 * Dispatchers.Unconfined, so each edit's coroutine starts in the calling thread.
 */
package ru.norvator.app.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.norvator.app.core.NorvaTorAppearanceFont
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorAppearanceTone
import ru.norvator.app.core.NorvaTorCloudAppearanceField
import ru.norvator.app.core.NorvaTorNavigationLayout
import ru.norvator.app.core.NorvaTorWallpaper
import ru.norvator.app.core.NorvaTorWallpaperScope

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NorvaTorAppearanceStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each call makes a new store; bindOwner picks the account whose preferences it reads and
     * writes.
     */
    private fun store(owner: String?) = NorvaTorAppearanceStore(context, Dispatchers.Unconfined).also { it.bindOwner(owner) }

    @Test
    fun editsPersistPerAccountAndResetRestoresDefaults() {
        val store = store("user-1")
        ToneSelected(store, NorvaTorAppearanceTone.Light)()
        NorvaTorAppearanceLayoutPick(store, NorvaTorNavigationLayout.Sidebar)()
        // " ff00aa" is read back as "#FF00AA": trimmed, given a leading # and upper-cased.
        Color1Changed(store)(" ff00aa")
        Color2Changed(store)("#112233")
        // Text that is not a colour leaves textColor null, as asserted below.
        Color3Changed(store)("not a colour")
        Color4Changed(store)("#abcdef")
        FontSelected(store, NorvaTorAppearanceFont.Serif)()
        SelectMaterialAction(store, NorvaTorAppearanceMaterial.Metal)()
        ReducedMotionChanged(store)(true)

        // A second store on the same account reads what the first one wrote; another account does not.
        val reread = store("user-1").preferences.value
        assertEquals(NorvaTorAppearanceTone.Light, reread.tone)
        assertEquals(NorvaTorNavigationLayout.Sidebar, reread.navigation)
        assertEquals("#FF00AA", reread.accentColor)
        assertEquals("#112233", reread.surfaceColor)
        assertNull(reread.textColor)
        assertEquals("#ABCDEF", reread.nameColor)
        assertEquals(NorvaTorAppearanceFont.Serif, reread.font)
        assertEquals(NorvaTorAppearanceMaterial.Metal, reread.material)
        assertTrue(reread.reducedMotion)
        // user-2 has written nothing and gets the defaults.
        assertEquals(NorvaTorAppearancePreferences(), store("user-2").preferences.value)
        // Tone, accent and font must be among the fields awaiting upload; containsAll allows other
        // fields as well.
        assertTrue(store.pendingCloudEdits().fields.containsAll(setOf(NorvaTorCloudAppearanceField.Tone, NorvaTorCloudAppearanceField.Accent, NorvaTorCloudAppearanceField.Font)))

        ResetAppearanceClick(store)()
        assertEquals(NorvaTorAppearancePreferences(), store("user-1").preferences.value)
    }

    @Test
    fun wallpaperImportSlidersAndRemoval() = runBlocking {
        val store = store("user-1")
        NorvaTorAppearanceWallpaperChoice(store, NorvaTorWallpaper.SovietRug)()
        // A built-in wallpaper resolves to its asset URL, and the next line checks that this asset
        // is bundled and readable.
        assertEquals("file:///android_asset/style-wallpapers/soviet-rug.png", store.wallpaperModel(store.preferences.value))
        context.assets.open("style-wallpapers/soviet-rug.png").use { assertTrue(it.read() >= 0) }

        val notImage = File(context.cacheDir, "note.txt").apply { writeText("hello") }
        // A text file fails to import as a wallpaper, and the earlier choice stays in place.
        assertTrue(store.importWallpaper(Uri.fromFile(notImage)).isFailure)
        assertEquals(NorvaTorWallpaper.SovietRug, store.preferences.value.wallpaper)

        // A bundled PNG is copied to the cache so that a real image can be imported through a file
        // Uri.
        val photo = File(context.cacheDir, "photo.png").apply { context.assets.open("style-wallpapers/metal-kiosk.png").use { input -> outputStream().use { input.copyTo(it) } } }
        assertTrue(store.importWallpaper(Uri.fromFile(photo)).isSuccess)
        val imported = store.customFile()!!
        assertEquals(NorvaTorWallpaper.Custom, store.preferences.value.wallpaper)
        // After an import, wallpaperModel returns the copied File instead of a URL.
        assertEquals(imported, store.wallpaperModel(store.preferences.value))

        NorvaTorAppearanceWallpaperScopeApp(store)()
        NorvaTorAppearanceScale(store)(3f)
        DimChanged(store)(0.5f)
        BlurChanged(store)(30f)
        store.update(NorvaTorAppearanceOpacity(0.4f))
        // Out-of-range values are clamped on the way in.
        val value = store("user-1").preferences.value
        assertEquals(NorvaTorWallpaperScope.App, value.wallpaperScope)
        assertEquals(2f, value.wallpaperScale)
        assertEquals(0.5f, value.wallpaperDim)
        assertEquals(20f, value.wallpaperBlur)
        assertEquals(0.4f, value.panelOpacity)
        ResetWallpaperScopeAction(store)()
        assertEquals(NorvaTorWallpaperScope.Chat, store.preferences.value.wallpaperScope)

        // Removal clears the wallpaper and its path and also deletes the imported file.
        store.removeCustomWallpaper()
        assertEquals(NorvaTorWallpaper.None, store.preferences.value.wallpaper)
        assertNull(store.preferences.value.customWallpaperPath)
        assertFalse(imported.exists())
    }
}
