package ru.norvator.app.ui

import android.app.Application
import kotlinx.coroutines.flow.update

/**
 * Saves the language through NorvaTorLanguageStore, which also switches the texts the screens show.
 */
fun NorvaTorViewModel.setLanguage(language: AppLanguage) {
    NorvaTorLanguageStore(getApplication<Application>()).save(language)
    _uiState.update { it.copy(language = language) }
}
