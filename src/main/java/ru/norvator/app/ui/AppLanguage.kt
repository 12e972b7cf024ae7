/*
 * Lists the supported interface languages with their code and self-written label.
 */
package ru.norvator.app.ui

enum class AppLanguage(val code: String, val nativeLabel: String) {
    Russian("ru", "Русский"),
    English("en", "English"),
    Ukrainian("uk", "Українська"),
    German("de", "Deutsch"),
    Spanish("es", "Español"),
    French("fr", "Français"),
    Turkish("tr", "Türkçe");

    companion object {
        fun fromCode(code: String?): AppLanguage {
            // Only the part before the first hyphen is compared, so "en-US" gives English; null or
            // unknown codes give Russian.
            return entries.firstOrNull { it.code == code?.substringBefore('-') } ?: Russian
        }
    }
}
