package ru.norvator.app.ui

/**
 * Обработчик изменения строки шаблона создания сервера; ничего не делает.
 */
internal val CreateServerTemplateInputCallback: (String) -> Unit = {}
