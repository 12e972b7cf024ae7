/*
 * Binds one fixed language and sends text lookup and formatting through the shared translation
 * table for that language.
 */
package ru.norvator.app.ui

import java.util.Locale

class NorvaTorLocalizer(
    val language: AppLanguage
) {
    fun text(source: String): String {
        return NorvaTorTranslations.text(source, language)
    }

    fun format(source: String, vararg args: Any): String {
        // The translated text is used as the format pattern, and the language's locale governs how
        // numbers and dates are formatted.
        return String.format(Locale.forLanguageTag(language.code), text(source), *args)
    }

    fun languageLabel(target: AppLanguage): String {
        return target.nativeLabel
    }
}
