/*
 * Checks, under Robolectric with a plain Application, when NorvaTorWhatsNew.pending offers release
 * notes. Before each call it rewrites the package's install and update times in the shadow package
 * manager. After an update, the notes are expected to appear, to come back equal on a repeat call,
 * and to disappear once dismissed by their version code. On a fresh install (equal times) the
 * first call yields null, and a call made after the update time later moves on also yields null.
 */
package ru.norvator.app.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorvaTorWhatsNewTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes both times into the shadow's own PackageInfo, so later package lookups by the code
     * under test see them; equal times mark a fresh install.
     */
    private fun installed(firstInstall: Long, lastUpdate: Long) {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.firstInstallTime = firstInstall
        info.lastUpdateTime = lastUpdate
    }

    @Test
    fun notesShowAfterAnUpdateUntilDismissed() {
        installed(firstInstall = 1_000, lastUpdate = 2_000)
        val notes = NorvaTorWhatsNew.pending(context)!!
        assertEquals(notes, NorvaTorWhatsNew.pending(context))
        NorvaTorWhatsNew.dismiss(context, notes.versionCode)
        assertNull(NorvaTorWhatsNew.pending(context))
    }

    @Test
    fun freshInstallNeverSeesTheNotesOfItsOwnVersion() {
        installed(firstInstall = 1_000, lastUpdate = 1_000)
        assertNull(NorvaTorWhatsNew.pending(context))
        installed(firstInstall = 1_000, lastUpdate = 2_000)
        assertNull(NorvaTorWhatsNew.pending(context))
    }
}
