package ru.norvator.app.ui

import android.content.Context
import android.content.SharedPreferences

class NorvaTorLanguageStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("norvator-language", Context.MODE_PRIVATE)

    /**
     * Translations are initialized before any read or save can run.
     */
    init {
        NorvaTorTranslations.initialize(context)
    }

    fun read(): AppLanguage {
        // A missing saved code falls back to "ru", and the result is published to
        // NorvaTorTranslations.
        val saved = AppLanguage.fromCode(prefs.getString("code", "ru"))
        NorvaTorTranslations.language.value = saved
        return saved
    }

    fun save(language: AppLanguage) {
        prefs.edit().putString("code", language.code).apply()
        NorvaTorTranslations.language.value = language
    }
}
