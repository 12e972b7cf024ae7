/*
 * Sets up the process: installs crash reporting first, then reads the stored language setting,
 * then initializes push registration, and holds an app-wide ViewModelStore.
 */
package ru.norvator.app

import android.app.Application
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import ru.norvator.app.push.NorvaTorPushRegistration
import ru.norvator.app.runtime.NorvaTorCrashReporter
import ru.norvator.app.ui.NorvaTorLanguageStore

class NorvaTorApplication : Application(), ViewModelStoreOwner {
    /**
     * Owned by the Application, so ViewModels kept here outlive individual activities.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()

    override fun onCreate() {
        super.onCreate()
        NorvaTorCrashReporter.install(this)
        NorvaTorLanguageStore(this).read()
        NorvaTorPushRegistration.initialize(this)
    }
}
