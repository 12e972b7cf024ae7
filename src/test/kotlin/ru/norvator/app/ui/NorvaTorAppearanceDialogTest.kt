/*
 * Hosts the appearance dialog inside NorvaTorAppearanceRoot in a bare activity and drives it by
 * test tags: tone, material, wallpaper and reduced-motion clicks, then a hex colour entry, then
 * reset. The store is captured from the composition local during composition, so the assertions
 * read its preferences directly instead of inspecting the screen.
 */
package ru.norvator.app.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorAppearanceTone
import ru.norvator.app.core.NorvaTorWallpaper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorAppearanceDialogTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun settingsDialogEditsTheThemeAndResets() {
        var store: NorvaTorAppearanceStore? = null
        // The compose rule is empty, so the activity is built with Robolectric and given its
        // content here, and the rule then finds the nodes it draws.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            NorvaTorAppearanceRoot {
                // This is assigned during composition and only read after the clicks, by which
                // time composition has run.
                store = LocalNorvaTorAppearanceStore.current
                NorvaTorAppearanceDialog(onDismiss = {})
            }
        }
        // Scrolls each control into view before clicking it.
        fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
        fun value() = store!!.preferences.value

        click("appearance-tone-light")
        click("appearance-material-graphite")
        click("appearance-wallpaper-soviet-rug")
        click("appearance-reduced-motion")
        // waitForIdle lets the effects of the clicks settle before the store is read.
        rule.waitForIdle()
        assertEquals(NorvaTorAppearanceTone.Light, value().tone)
        assertEquals(NorvaTorAppearanceMaterial.Graphite, value().material)
        assertEquals(NorvaTorWallpaper.SovietRug, value().wallpaper)
        assertTrue(value().reducedMotion)

        // The picker refuses a hex value its own check rejects and saves a valid one.
        click("appearance-color-accent")
        // Z is not a hex digit, so the entry fails the picker's check and Save stays disabled.
        rule.onNodeWithTag("appearance-color-hex").performTextReplacement("#12ZZ56")
        rule.onNodeWithTag("appearance-color-save").assertIsNotEnabled()
        rule.onNodeWithTag("appearance-color-hex").performTextReplacement("#123456")
        rule.onNodeWithTag("appearance-color-save").assertIsEnabled().performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("#123456", value().accentColor)

        click("appearance-reset")
        rule.waitForIdle()
        // Reset brings every field back to the data class defaults, compared as a whole.
        assertEquals(NorvaTorAppearancePreferences(), value())
    }
}
