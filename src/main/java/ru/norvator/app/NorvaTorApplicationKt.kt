@file:JvmName("NorvaTorApplicationKt")

package ru.norvator.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import ru.norvator.app.ui.NorvaTorViewModel

/**
 * Throws ClassCastException when the given application is not a NorvaTorApplication.
 */
fun getNorvaTorViewModel(application: Application): NorvaTorViewModel = ViewModelProvider(
    application as NorvaTorApplication,
    ViewModelProvider.AndroidViewModelFactory.getInstance(application),
)[NorvaTorViewModel::class.java]
