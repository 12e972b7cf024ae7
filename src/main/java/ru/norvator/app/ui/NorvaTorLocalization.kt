package ru.norvator.app.ui

import java.util.Locale

/**
 * The app's texts are written in Russian, the source language, and shown in the language that
 * NorvaTorLanguageStore published to NorvaTorTranslations. Reading it inside a composable
 * recomposes on a language change.
 */
fun l10n(source: String): String = NorvaTorTranslations.text(source, NorvaTorTranslations.language.value)

@JvmName("l10nOf")
fun String.l10n(): String = l10n(this)

fun l10nf(source: String, vararg args: Any?): String {
    val language = NorvaTorTranslations.language.value
    return String.format(Locale.forLanguageTag(language.code), NorvaTorTranslations.text(source, language), *args)
}

fun tr(source: String): String = l10n(source)

@JvmName("trOf")
fun String.tr(): String = l10n(this)

fun trf(source: String, vararg args: Any?): String = l10nf(source, *args)

/** English texts built into the app, used where the English asset catalog has no entry. */
internal val englishTranslations: Map<String, String> = emptyMap()
