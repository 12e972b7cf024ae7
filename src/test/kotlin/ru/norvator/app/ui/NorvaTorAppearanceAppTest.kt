/*
 * Runs the whole MainActivity signed in as Ann from the navigation fixture and checks appearance
 * end to end. A saved theme colour must show up in the drawn pixels. A layout pushed through the
 * cloud API must reach the local store. A chosen sidebar or top bar must hold on a narrow or a
 * wide screen. Preferences are written through a store bound to Ann's id before signIn, so the app
 * starts with them.
 */
package ru.norvator.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.norvator.app.MainActivity
import ru.norvator.app.core.NorvaTorAppearanceTone
import ru.norvator.app.core.NorvaTorGatewayConnectionState
import ru.norvator.app.core.NorvaTorNavigationLayout
import ru.norvator.app.core.patchCloudAppearance
import ru.norvator.app.norvaTorViewModel

/**
 * The signed-in app under a custom theme: its colour reaches the drawn screen, and a chosen
 * navigation layout holds on any width.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NorvaTorAppearanceAppTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain sets up the fixture before the compose rule launches MainActivity, and tears them
     * down in reverse order.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fixture).around(compose)

    private val viewModel get() = compose.activity.application.norvaTorViewModel

    /**
     * Each call makes a new store on Dispatchers.Unconfined, so its coroutines start in the
     * calling thread, and binds it to Ann's id so it reads and writes her preferences.
     */
    private fun annStore() = NorvaTorAppearanceStore(compose.activity.application, Dispatchers.Unconfined).also { it.bindOwner(fixture.annId) }

    private fun signIn() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        // Waits up to 10 seconds for the home-hub tag, which marks the signed-in screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-hub")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theScreenIsDrawnInTheCustomThemeColour() {
        // Surface and accent take the same colour, and the check below looks for that colour in
        // any pixel.
        annStore().update { it.copy(tone = NorvaTorAppearanceTone.Dark, surfaceColor = "#FF00AA", accentColor = "#FF00AA") }
        signIn()
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnIdle { root.draw(Canvas(image)) }
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // 0xFFFF00AA is #FF00AA with a full alpha byte in ARGB order, as getPixels returns it;
        // toInt keeps the same bits as a signed Int.
        assertTrue(pixels.any { it == 0xFFFF00AA.toInt() })
    }

    @Test
    fun aChangeMadeOnAnotherDeviceArrivesThroughSync() {
        signIn()
        // Waits for the gateway to connect, because the request to fetch arrives through it.
        viewModel.awaitState { it.gatewayStatus.state == NorvaTorGatewayConnectionState.Connected }
        // Ann's other device saves a top navigation bar; the gateway tells this one to fetch it.
        runBlocking { fixture.api.patchCloudAppearance(fixture.annToken, JSONObject().put("v", 1).put("l", "top"), null) }
        // Each check builds a new store for Ann and reads its current preferences.
        compose.waitUntilLooped { annStore().preferences.value.navigation == NorvaTorNavigationLayout.Top }
    }

    @Test
    fun aChosenSideRailHoldsOnANarrowScreen() {
        annStore().update { it.copy(navigation = NorvaTorNavigationLayout.Sidebar) }
        signIn()
        compose.onNodeWithTag("appearance-navigation-sidebar").assertExists()
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun aChosenTopBarHoldsOnAWideScreen() {
        annStore().update { it.copy(navigation = NorvaTorNavigationLayout.Top) }
        signIn()
        compose.onNodeWithTag("appearance-navigation-top").assertExists()
    }
}
