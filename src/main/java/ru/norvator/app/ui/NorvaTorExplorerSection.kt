/*
 * Lists the explorer's sections, each with a Russian display label passed through l10n.
 */
package ru.norvator.app.ui

enum class NorvaTorExplorerSection(val label: String) {
    Search(l10n("Поиск")),
    Pins(l10n("Закреплённые")),
    Media(l10n("Медиа")),
    Files(l10n("Файлы")),
    Links(l10n("Ссылки")),
    Members(l10n("Участники")),
}
