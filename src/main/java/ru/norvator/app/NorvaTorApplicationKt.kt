@file:JvmName("NorvaTorApplicationKt")

package ru.norvator.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import ru.norvator.app.ui.NorvaTorViewModel

/**
 * Throws ClassCastException when the given application is not a NorvaTorApplication.
 */
val Application.norvaTorViewModel: NorvaTorViewModel get() = ViewModelProvider(
    this as NorvaTorApplication,
    ViewModelProvider.AndroidViewModelFactory.getInstance(this),
)[NorvaTorViewModel::class.java]
