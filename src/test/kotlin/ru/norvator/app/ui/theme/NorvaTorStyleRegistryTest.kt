/*
 * Checks under Robolectric that NorvaTorStyleRegistry, built on the application context, resolves
 * appearance preferences into palettes for dark and light modes. The Metal material is expected to
 * give its own canvas colours and a transparent message surface. Default preferences are expected
 * to give classicPalette. Custom hex colours for accent, text and names override the material,
 * while its other colours stay as they were.
 */
package ru.norvator.app.ui.theme

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorStyleRegistryTest {
    private val registry = NorvaTorStyleRegistry(ApplicationProvider.getApplicationContext())

    @Test
    fun materialsResolveFromTheAssetAndCustomColoursWin() {
        val metal = NorvaTorAppearancePreferences(material = NorvaTorAppearanceMaterial.Metal)
        assertEquals(Color(0xFF14181D), registry.resolve(metal, dark = true).palette.canvas)
        assertEquals(Color(0xFFEEF1F4), registry.resolve(metal, dark = false).palette.canvas)
        assertEquals(Color.Transparent, registry.resolve(metal, dark = true).palette.messageSurface)
        // Original keeps the classic palette.
        assertEquals(classicPalette(true), registry.resolve(NorvaTorAppearancePreferences(), dark = true).palette)
        val custom = registry.resolve(metal.copy(accentColor = "#FF0000", textColor = "#00FF00", nameColor = "#0000FF"), dark = true)
        assertEquals(Color.Red, custom.palette.accent)
        assertEquals(Color.Green, custom.palette.ink)
        assertEquals(Color.Blue, custom.nameColor)
        // The surface still comes from Metal's dark colours, so only the three custom fields
        // change.
        assertEquals(Color(0xFF1E242B), custom.palette.surface)
    }
}
