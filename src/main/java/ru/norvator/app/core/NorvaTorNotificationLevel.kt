/*
 * Maps notification levels to integer wire values 0 to 3 and Russian source labels, which are
 * localized again on every label read.
 */
package ru.norvator.app.core

import ru.norvator.app.ui.l10n

enum class NorvaTorNotificationLevel(
    val wireValue: Int,
    private val sourceLabel: String,
) {
    All(0, "О каждом сообщении"),
    Mentions(1, "Лишь упоминания"),
    None(2, "Не получать уведомления"),
    Inherit(3, "По общим настройкам"),
    ;

    val label: String
        get() = sourceLabel.l10n()
}
