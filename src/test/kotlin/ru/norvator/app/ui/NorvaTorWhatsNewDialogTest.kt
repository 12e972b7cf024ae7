/*
 * Checks that the what's-new dialog appears after an update and stays dismissed. The package times
 * are set before launch, the dialog is dismissed, and recreating the activity must not bring it
 * back.
 */
package ru.norvator.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.norvator.app.MainActivity

@RunWith(RobolectricTestRunner::class)
class NorvaTorWhatsNewDialogTest {
    /**
     * The empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun whatsNewShowsOnceAfterAnUpdate() {
        val app = RuntimeEnvironment.getApplication()
        // lastUpdateTime (2000) is later than firstInstallTime (1000), set before MainActivity
        // starts.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            firstInstallTime = 1_000
            lastUpdateTime = 2_000
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithTag("whats-new").assertExists()
            compose.onNodeWithTag("whats-new-dismiss").performClick()
            compose.onNodeWithTag("whats-new").assertDoesNotExist()
            // Recreation checks that the dismissal outlasts the activity instance.
            scenario.recreate()
            compose.onNodeWithTag("whats-new").assertDoesNotExist()
        }
    }
}
