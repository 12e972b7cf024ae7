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

/** For texts written in both languages: Russian in Russian, English in every other language. */
fun localizedText(russian: String, english: String): String =
    if (NorvaTorTranslations.language.value == AppLanguage.Russian) russian else english

fun tr(source: String): String = l10n(source)

@JvmName("trOf")
fun String.tr(): String = l10n(this)

fun trf(source: String, vararg args: Any?): String = l10nf(source, *args)

/** English texts built into the app, used where the English asset catalog has no entry. */
internal val englishTranslations: Map<String, String> = mapOf(
    "Адрес электронной почты или номер телефона" to "Email address or phone number",
    "Бета-код (необязательно)" to "Beta code (optional)",
    "Введите email или телефон" to "Enter email or phone",
    "Введите пароль" to "Enter password",
    "Вход" to "Log in",
    "Выйти" to "Log out",
    "Голос и видео" to "Voice and video",
    "Далее" to "Next",
    "Дата рождения" to "Date of birth",
    "Доступно обновление" to "Update available",
    "Забыли пароль?" to "Forgot password?",
    "Загрузка…" to "Loading…",
    "Закрыть" to "Close",
    "Зарегистрироваться" to "Sign up",
    "Идёт загрузка обновления" to "Downloading the update",
    "Имя пользователя" to "Username",
    "Код из приложения-аутентификатора" to "Code from the authenticator app",
    "Настройки" to "Settings",
    "Не удалось обновить" to "Update failed",
    "Обновить" to "Update",
    "Обновление можно установить" to "The update can be installed",
    "Обновление проверено и готово к установке. Android попросит подтвердить установку." to "The update is verified and ready to install. Android will ask you to confirm.",
    "Отображаемое имя" to "Display name",
    "Оформление" to "Appearance",
    "Очистить" to "Clear",
    "Пароль" to "Password",
    "Повторите попытку после проверки соединения." to "Check your connection and try again.",
    "Повторить" to "Retry",
    "Подтвердить" to "Confirm",
    "Позже" to "Later",
    "Проверить обновления" to "Check for updates",
    "Сверните окно, если хотите продолжить работу в приложении." to "Minimise this window to keep using the app.",
    "Свернуть" to "Minimise",
    "Установить" to "Install",
    "Это обязательное обновление." to "This update is required.",
    "Я принимаю условия использования и политику конфиденциальности" to "I accept the terms of use and the privacy policy",
    "Язык" to "Language",
    "Язык приложения" to "App language",
)
