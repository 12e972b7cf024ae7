package ru.norvator.app.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class NorvaTorAppearanceCloudTest {
    private val cloud = parseCloudAppearance(JSONObject("""{"theme":"light","appearance_revision":3,"appearance":{"v":1,"l":"top","m":"graphite",
        "c":{"classic":{"dark":{"a":"#00ff00","n":"#123456"},"light":{"a":"#0000ff"}}},"w":{"e":true,"s":"app","d":40,"z":150}}}"""))

    @Test
    fun cloudValuesApplyExceptLocallyEditedFields() {
        val local = NorvaTorAppearancePreferences(tone = NorvaTorAppearanceTone.Dark, accentColor = "#FF00AA", wallpaper = NorvaTorWallpaper.SovietRug)
        val merged = cloudAppearanceToLocal(cloud, local, setOf(NorvaTorCloudAppearanceField.Tone, NorvaTorCloudAppearanceField.Accent), hasCustomPicture = true, systemDark = true)
        assertEquals(NorvaTorAppearanceTone.Dark, merged.tone)
        assertEquals("#FF00AA", merged.accentColor)
        // Palette of the kept tone, navigation, material and wallpaper sliders come from the cloud.
        assertEquals("#123456", merged.nameColor)
        assertEquals(NorvaTorNavigationLayout.Top, merged.navigation)
        assertEquals(NorvaTorAppearanceMaterial.Graphite, merged.material)
        assertEquals(NorvaTorWallpaperScope.App, merged.wallpaperScope)
        assertEquals(0.4f, merged.wallpaperDim)
        assertEquals(1.5f, merged.wallpaperScale)
        // An example wallpaper stays local; a cloud "e" only turns on a custom picture this device has.
        assertEquals(NorvaTorWallpaper.SovietRug, merged.wallpaper)
        val withPhoto = NorvaTorAppearancePreferences(customWallpaperPath = "/data/appearance/wallpaper.img")
        assertEquals(NorvaTorWallpaper.Custom, cloudAppearanceToLocal(cloud, withPhoto, emptySet(), true, true).wallpaper)
        assertEquals(NorvaTorWallpaper.None, cloudAppearanceToLocal(cloud, withPhoto, emptySet(), false, true).wallpaper)
        // Unknown shapes fall back: no v=1 profile gives an empty one, an unknown theme "system".
        val odd = parseCloudAppearance(JSONObject("""{"theme":"neon","appearance":{"v":2,"l":"top"}}"""))
        assertEquals("system", odd.theme)
        assertEquals(1, odd.profile.length())
    }

    @Test
    fun editsMergeOnlyDirtyFieldsAndDropDefaults() {
        val local = NorvaTorAppearancePreferences(tone = NorvaTorAppearanceTone.System, accentColor = "#FF00AA", wallpaperDim = 0.55f, wallpaperBlur = 6f)
        val dirty = setOf(NorvaTorCloudAppearanceField.Accent, NorvaTorCloudAppearanceField.WallpaperDim, NorvaTorCloudAppearanceField.WallpaperBlur)
        val (profile, theme) = mergeAppearanceEdits(cloud, local, dirty, systemDark = false)
        val palettes = profile.getJSONObject("c").getJSONObject("classic")
        // System tone writes into the palette the device shows; the other palette is kept.
        assertEquals("#ff00aa", palettes.getJSONObject("light").getString("a"))
        assertEquals("#123456", palettes.getJSONObject("dark").getString("n"))
        val wallpaper = profile.getJSONObject("w")
        assertFalse(wallpaper.has("d"))
        assertEquals(6, wallpaper.getInt("b"))
        assertEquals(150, wallpaper.getInt("z"))
        assertNull(theme)
        assertEquals("system", mergeAppearanceEdits(cloud, local, setOf(NorvaTorCloudAppearanceField.Tone), false).second)
        assertEquals(setOf(NorvaTorCloudAppearanceField.Tone, NorvaTorCloudAppearanceField.Accent),
            appearanceChangedFields(NorvaTorAppearancePreferences(), NorvaTorAppearancePreferences(tone = NorvaTorAppearanceTone.Light, accentColor = "#FFFFFF", wallpaper = NorvaTorWallpaper.PanelBlocks)))
    }
}
