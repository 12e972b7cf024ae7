/*
 * Compose UI tests on MainActivity for settings and account actions: appearance, server and
 * channel notification levels, message and user reports, account deletion by password or SMS code,
 * a mandatory app update, and the UI language. The rule chain resets library statics, starts the
 * fixture's stub and then launches the activity. After each test, any downloaded update is cleared
 * and the language is set back to Russian so later tests start from it. Tests sign in through the
 * shared view model and act through the screen. Results are checked in the stub's state under its
 * lock, or in the app's own stores and launched intents.
 */
package ru.norvator.app.ui

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.MainActivity
import ru.norvator.app.core.NorvaTorNotificationLevel
import ru.norvator.app.core.NorvaTorNotificationPreferences
import ru.norvator.app.norvaTorViewModel
import ru.norvator.app.updates.AppUpdater

@RunWith(RobolectricTestRunner::class)
class NorvaTorSettingsTest {
    private val fixture = NorvaTorNavigationFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Library statics outlive a test's application in one JVM: the shared view-model factory would hand this
     * test's view model an earlier test's application (the language saved and the installer started there), and
     * FileProvider's cache an earlier cache directory. The factory is given back afterwards for the other classes.
     */
    private val resetLibraryStatics = object : ExternalResource() {
        // Reflection on the static _instance field of AndroidViewModelFactory; get and set pass
        // null because the field is static.
        private val factory = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }
        // The factory that was in place before this test, put back in after().
        private var earlier: Any? = null

        override fun before() {
            earlier = factory.get(null)
            // With the field null, the next lookup builds a factory for this test's application.
            factory.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }

        override fun after() = factory.set(null, earlier)
    }

    /**
     * Statics are reset before the fixture seeds the stub and before the activity and its view
     * model exist; the rules end in reverse order.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(resetLibraryStatics).around(fixture).around(compose)

    private val viewModel get() = compose.activity.application.norvaTorViewModel

    /**
     * Waits up to 20 seconds for any node matching; it does not idle the main looper.
     */
    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Signs Ann in, waits for the home hub, then opens settings through the view model and waits
     * for its pane.
     */
    private fun openSettings() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.runOnIdle { viewModel.openSettings() }
        waitFor(hasTestTag("settings-pane"))
    }

    @After
    fun reset() {
        AppUpdater.clearDownload(compose.activity.application)
        NorvaTorTranslations.language.value = AppLanguage.Russian
    }

    @Test
    fun appearanceOpensFromTheSettings() {
        openSettings()
        compose.onNodeWithTag("settings-appearance").performClick()
        compose.onNodeWithTag("appearance-scroll").assertExists()
        compose.onNodeWithTag("appearance-back").performClick()
        compose.onNodeWithTag("appearance-scroll").assertDoesNotExist()
    }

    @Test
    fun aServersAndAChannelsNotificationLevelAreSaved() {
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-guild-${fixture.guildId}").performClick()
        waitFor(hasText("hello general"))
        // Waits until NorvaTorNotificationPreferences reports ready for the current session token
        // before any level is changed.
        compose.waitUntilLooped { NorvaTorNotificationPreferences.isReady(viewModel.sessionStore.readToken()) }

        compose.onNodeWithContentDescription("Каналы").performClick()
        compose.onNodeWithTag("server-notifications").performClick()
        // The options are selectable siblings of the "Лишь упоминания" label; indexing by ordinal
        // relies on the rows following NorvaTorNotificationLevel's order.
        compose.onAllNodes(isSelectable() and hasAnySibling(hasText("Лишь упоминания")))[NorvaTorNotificationLevel.Mentions.ordinal].performClick()
        compose.onNodeWithTag("notification-settings-save").performClick()
        // The save button's disappearance shows that the dialog closed after saving.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("notification-settings-save").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithTag("channel-${fixture.generalId}").performClick()
        compose.onNodeWithContentDescription("Действия канала").performClick()
        compose.onNodeWithText("Уведомления").performClick()
        compose.onAllNodes(isSelectable() and hasAnySibling(hasText("Не получать уведомления")))[NorvaTorNotificationLevel.None.ordinal].performClick()
        compose.onNodeWithTag("notification-settings-save").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("notification-settings-save").fetchSemanticsNodes().isEmpty() }

        // The stored guild settings are copied into a new JSONObject under the lock. The
        // server-level choice of Mentions must store message_notifications as 1, and the channel
        // choice of None must mark general's override as muted.
        val saved = synchronized(fixture.stub.state.lock) { JSONObject(fixture.stub.state.users.getValue(fixture.annId).guildSettings.getValue(fixture.guildId).toString()) }
        assertEquals(1, saved.getInt("message_notifications"))
        assertTrue(saved.getJSONObject("channel_overrides").getJSONObject(fixture.generalId).getBoolean("muted"))
        // The app's local preferences for the same token must return the same choices: None for
        // the channel and Mentions for the server.
        compose.runOnIdle {
            val token = viewModel.sessionStore.readToken()
            assertEquals(NorvaTorNotificationLevel.None, NorvaTorNotificationPreferences.selected(token, fixture.guildId, fixture.generalId))
            assertEquals(NorvaTorNotificationLevel.Mentions, NorvaTorNotificationPreferences.selected(token, fixture.guildId))
        }
    }

    @Test
    fun aMessageAndAUserAreReported() {
        // Bob's message is sent before sign-in; its id lets the test open the actions of exactly
        // that message.
        val spam = runBlocking { fixture.api.sendMessage(fixture.bobToken, fixture.dmId, "buy now", currentUserId = fixture.bobId) }
        compose.runOnIdle { fixture.signIn(viewModel) }
        waitFor(hasTestTag("home-hub"))
        compose.onNodeWithTag("home-dm-${fixture.dmId}").performClick()
        waitFor(hasText("buy now"))

        compose.runOnIdle { viewModel.openMessageActions(spam.id) }
        compose.onNodeWithText("Пожаловаться").performClick()
        compose.onNodeWithText("Спам").performClick()
        compose.onNodeWithText("Отправить").performClick()
        waitFor(hasText("Жалоба отправлена"))
        compose.onNodeWithText("Закрыть").performClick()

        // Reporting from the DM's channel actions targets the other user, Bob, rather than a
        // message.
        compose.onNodeWithContentDescription("Действия канала").performClick()
        compose.onNodeWithText("Пожаловаться").performClick()
        compose.onNodeWithText("Выдаёт себя за другого").performClick()
        compose.onNodeWithText("Отправить").performClick()
        waitFor(hasText("Жалоба отправлена"))

        // Reports are checked in order: the first carries the message id, the second the reported
        // user's id.
        val reports = synchronized(fixture.stub.state.lock) { fixture.stub.state.reports.toList() }
        assertEquals(listOf("spam", "impersonation"), reports.map { it.getString("category") })
        assertEquals(spam.id, reports[0].getString("message_id"))
        assertEquals(fixture.bobId, reports[1].getString("user_id"))
    }

    /**
     * With a method label, it switches to that method, asks for an SMS code and waits for the
     * resend option. The credential is a lambda, so the SMS code is read from the stub only after
     * it was sent.
     */
    private fun deleteAccount(method: String?, credential: () -> String) {
        compose.onNodeWithTag("settings-delete-account").performClick()
        if (method != null) {
            compose.onNodeWithText(method).performClick()
            compose.onNodeWithTag("delete-account-sms").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Получить SMS-код повторно")).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onNodeWithTag("delete-account-credential").performTextInput(credential())
        compose.onNodeWithTag("delete-account-confirm").performClick()
    }

    @Test
    fun theAccountIsDeletedWithItsPasswordOrAnSmsCode() {
        openSettings()
        // A wrong password keeps the dialog open with the server's answer.
        deleteAccount(null) { "wrong" }
        waitFor(hasText("Password is invalid"))
        compose.onNodeWithText("Отмена").performClick()
        deleteAccount(null) { "correct horse" }
        // Success signs the user out, and the user is gone from the stub.
        compose.waitUntilLooped { viewModel.uiState.value.currentUser == null }
        assertFalse(synchronized(fixture.stub.state.lock) { fixture.annId in fixture.stub.state.users })

        // Bob signs in on the same view model to try the SMS-code path.
        compose.runOnIdle {
            viewModel.updateAuth { it.copy(email = "bob@example.org", password = "battery staple") }
            viewModel.login()
        }
        waitFor(hasTestTag("home-hub"))
        compose.runOnIdle { viewModel.openSettings() }
        waitFor(hasTestTag("settings-pane"))
        // The code is read from Bob's stub record, which holds it only after the SMS request.
        deleteAccount("Код из SMS") { synchronized(fixture.stub.state.lock) { fixture.stub.state.users.getValue(fixture.bobId).smsCode!! } }
        compose.waitUntilLooped { viewModel.uiState.value.currentUser == null }
        assertFalse(synchronized(fixture.stub.state.lock) { fixture.bobId in fixture.stub.state.users })
    }

    @Test
    fun aMandatoryUpdateIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        // The stub publishes a mandatory update with a 100,000-byte payload and a single note.
        fixture.stub.publishUpdate(ByteArray(100_000) { it.toByte() }, versionCode = 99_999, versionName = "9.9", notes = listOf("Faster calls"), mandatory = true)
        openSettings()
        compose.onNodeWithText("Проверить обновления").performClick()
        waitFor(hasTestTag("update-prompt"))
        compose.onNodeWithText("• Faster calls").assertExists()
        // A mandatory update offers no "Позже" button.
        compose.onNodeWithText("Позже").assertDoesNotExist()
        compose.onNodeWithTag("update-download").performClick()
        waitFor(hasText("Установить"))
        // The package manager is set to report that the app may request installs before
        // "Установить" is tapped.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Установить").performClick()
        // MainActivity's start-up permission request may come first.
        val installer = generateSequence { shadowOf(compose.activity.application).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The installer intent must carry the APK MIME type, a content Uri under the app's
        // FileProvider authority, and read permission for that Uri.
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("ru.norvator.app.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun theChosenLanguageSwitchesTheUiAndStaysAfterARestart() {
        openSettings()
        compose.onNodeWithTag("settings-language").performClick()
        // Choosing English changes the labels at once, without a restart.
        compose.onNodeWithTag("language-en").performClick()
        compose.onNodeWithText("Check for updates").assertExists()
        compose.onNodeWithText("Settings").assertExists()

        // A new process starts in Russian until the application reads the store.
        NorvaTorTranslations.language.value = AppLanguage.Russian
        // Reading the store restores the saved English choice, as the application does at start,
        // before the activity is recreated.
        NorvaTorLanguageStore(compose.activity.application).read()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Check for updates").assertExists()
    }
}
