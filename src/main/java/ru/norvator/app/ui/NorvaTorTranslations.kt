/*
 * Translates Russian source strings into the chosen app language, which language holds as Compose
 * state. initialize loads one JSON asset catalog per non-Russian language, only once; text then
 * looks a string up in that catalog. English alone also falls back to the englishTranslations map,
 * and every miss returns the source unchanged, as does any lookup made before initialize.
 */
package ru.norvator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.BufferedReader
import org.json.JSONObject

internal object NorvaTorTranslations {
    val language: MutableState<AppLanguage> = mutableStateOf(AppLanguage.Russian)

    /**
     * Volatile so text, which is not synchronized, sees the map that initialize publishes.
     */
    @Volatile
    private var catalogs: Map<String, Map<String, String>> = emptyMap()

    // Russian is the source language, so only the other languages have asset catalogs.
    @Synchronized
    fun initialize(context: Context) {
        // A missing asset or malformed JSON throws before the assignment, so catalogs stays empty
        // and a later call retries.
        if (catalogs.isNotEmpty()) return
        catalogs = AppLanguage.entries
            .filter { it != AppLanguage.Russian }
            .associate { language ->
                language.code to context.applicationContext.assets.open("i18n/${language.code}.json")
                    .bufferedReader()
                    .use(BufferedReader::readText)
                    .let(::JSONObject)
                    .let { json -> json.keys().asSequence().associateWith(json::getString) }
            }
    }

    fun text(
        source: String,
        target: AppLanguage,
    ): String =
        when (target) {
            AppLanguage.Russian -> source
            AppLanguage.English -> catalogs[target.code]?.get(source)
                ?: englishTranslations[source]
                ?: source
            else -> catalogs[target.code]?.get(source) ?: source
        }
}
